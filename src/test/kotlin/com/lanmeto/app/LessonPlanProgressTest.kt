/*
 * Checks the lesson plan and the lesson progress screen against what the learner has done, all
 * driven by visible text under Robolectric. The first test opens the plan from the player's menu
 * and reads its counts. It then writes progress directly through LessonProgress and reopens the
 * plan to see the counts move. A plan goal must set the practice goal and filter for the song. The
 * progress screen tests mark a stage, switch songs and open the player from it. They also compose
 * the screen alone with a song list held in Compose state, which shrinks while the screen is
 * shown.
 */
package com.lanmeto.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lesson plan and the lesson progress screen in the shell (composed directly, behind the gate). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LessonPlanProgressTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val content = CourseRepository(context).load()
    /**
     * The first course song; every plan and stage check below is about it.
     */
    private val song = content.songs[0]

    @After
    fun references() = CourseReferences.use(CourseReferenceData())

    private fun shell() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { MaterialTheme(darkColorScheme()) { CourseAppBody(content, content.songs, content.exerciseBank) } }
    }

    @Test
    fun planCountsFollowTheLearnerAndItsStepsOpenTheirViews() {
        // Two core words for the song, hence "2 основных" in the plan.
        CourseReferences.use(CourseReferenceData(coreVocabulary = mapOf(song.id to listOf("luz", "ciudad"))))
        // The plan's task count is this list's size.
        val tasks = practiceTaskForSong(content.practiceTasks, song.id)
        val activity = shell()
        compose.onAllNodesWithText("Открыть")[0].performClick()
        // The player's "⋯" button, the one unlabelled button, holds the plan.
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)).performClick()
        compose.onNodeWithText("План урока →").performClick()
        compose.onNodeWithText("4 строк · 0 отмечено понятными").assertExists()
        compose.onNodeWithText("2 основных · 0 знакомых").assertExists()
        compose.onNodeWithText("${tasks.size} заданий · 0 проверено").assertExists()
        // A step opens its view; Back from it goes to the library.
        compose.onNodeWithText("3. Грамматика").performClick()
        compose.onNodeWithText("Грамматика всего курса").assertExists()
        // Back from a step's view goes to the library, not to the plan.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Музыкальная студия").assertExists()
        compose.onAllNodesWithText("Открыть")[0].performClick()
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true)).performClick()
        // What the phrase study, the flashcards and the practice write.
        LessonProgress(context).apply {
            setMastery("line:${song.id}:2", 1)
            setMastery("vocab_luz", 2)
            recordPracticeAnswer(tasks[0], true, content.questions)
        }
        compose.onNodeWithText("План урока →").performClick()
        compose.onNodeWithText("4 строк · 1 отмечено понятными").assertExists()
        compose.onNodeWithText("2 основных · 1 знакомых").assertExists()
        compose.onNodeWithText("${tasks.size} заданий · 1 проверено").assertExists()
        // A goal sets the practice's goal and filter for the song and leaves the player.
        compose.onNodeWithText("Грамматика · 1").performScrollTo().performClick()
        val progress = LessonProgress(context)
        // The "Грамматика" goal sets the practice goal to grammar and its filter to all for this
        // song.
        assertEquals("grammar" to "all", progress.practice.goal(song.id) to progress.practice.filter(song.id))
        // The goal leaves the player, so the song's line is gone.
        compose.onNodeWithText("Somos luz en la ciudad").assertDoesNotExist()
    }

    @Test
    fun progressScreenKeepsStagesPerSongAndOpensThePlayer() {
        shell()
        compose.onNodeWithContentDescription("Прогресс уроков").performClick()
        compose.onNodeWithText("Выполнено 0 из 12 шагов").assertExists()
        // Marking the listen stage raises both the overall count and this song's count.
        compose.onNodeWithText("Прослушать песню").performClick()
        compose.onNodeWithText("Выполнено 1 из 12 шагов").assertExists()
        compose.onNodeWithText("1 из 6 выполнено").assertExists()
        compose.onNodeWithText(song.title).performClick()
        // Clicking the current title opens the song list; picking the second song shows its own
        // stage count.
        compose.onNodeWithText(content.songs[1].title).performClick()
        compose.onNodeWithText("0 из 6 выполнено").assertExists()
        // The picked song opens in the player, whose back returns to it.
        compose.onNodeWithText("Открыть песню в плеере").performClick()
        // The second song's line shows, so the player opened the song picked on the progress
        // screen.
        compose.onNodeWithText("Mañana voy a cantar").assertExists()
        compose.onNodeWithText("К плану уроков").performClick()
        // Back from the player returns to the second song's plan.
        compose.onNodeWithText("0 из 6 выполнено").assertExists()
        compose.onNodeWithText(content.songs[1].title).performClick()
        compose.onAllNodesWithText(song.title).onFirst().performClick()
        compose.onNodeWithText("1 из 6 выполнено").assertExists()
        // The stage is stored under "stage_<songId>_listen" for the first song only.
        assertTrue(LessonProgress(context).done("stage_${song.id}_listen"))
    }

    @Test
    fun progressScreenOutlivesRemovedSongs() {
        // Held in Compose state, so assigning a new list recomposes the screen while it is shown.
        val songs = mutableStateOf(content.songs)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The three callbacks do nothing; only the screen's own selection is tested.
            LessonProgressScreen(LessonProgress(context), songs.value, {}, {}, {})
        }
        compose.onNodeWithText(song.title).performClick()
        compose.onNodeWithText(content.songs[1].title).performClick()
        compose.onNodeWithText("План урока · ${content.songs[1].title}").assertExists()
        // The saved index now points past the list, then there are no songs at all.
        songs.value = content.songs.take(1)
        // The saved index 1 is past the end of a one-song list, so the screen shows the first
        // song's plan.
        compose.onNodeWithText("План урока · ${song.title}").assertExists()
        songs.value = emptyList()
        // With no songs, the screen shows no title at all.
        compose.onNodeWithText("Прогресс уроков").assertDoesNotExist()
    }
}

/*
 * Tests song practice and the daily session in a Compose shell under Robolectric. The first test
 * adds a web lesson to the content's texts. It then checks the draft, the saved result and the
 * review record, then mistakes and attempts after a sample is revealed, then a gap draft that is
 * still there after leaving. The second runs the daily session with skips and checks its score and
 * the mistakes session that follows. shell must run before back, which uses the activity that
 * shell stores.
 */
package com.lanmeto.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Song practice and the short sessions in the shell (composed directly: the access gate stays closed here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class SongPracticeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity

    private fun shell(content: CourseContent) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { MaterialTheme(darkColorScheme()) { CourseAppBody(content, content.songs, content.exerciseBank) } }
        }
    }

    /**
     * Scrolls first because a control can lie off screen; onNodeWithText fails unless exactly one
     * node has the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Clears the single text field, then types into it; the also block runs after the clearance.
     */
    private fun answer(text: String) = compose.onNode(hasSetTextAction()).performTextClearance().also {
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }
    /**
     * Matches substrings, so text inside a longer label is also found.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /**
     * A task's progress is kept under its id with task_ in front.
     */
    private fun record(task: SongPracticeTask) = LessonProgress(context).unified.record("task_${task.id}")

    @Test
    fun practiceChecksRecordsRevealsAndKeepsDrafts() {
        val loaded = CourseRepository(context).load()
        // An installed web lesson owns the second song: its task is kept in the cloud study model.
        val web = """{"id": "manana-empieza-aqui", "tasks": [{"id": "web-manana", "kind": "phrase",
            "prompt": "Завтра я буду петь", "answer": "Mañana voy a cantar", "explanation": "ir a + инфинитив"}]}"""
        // The extra text under web-lesson:manana adds the web lesson, so its task joins
        // practiceTasks; single fails unless exactly one task has that id.
        val content = CourseContent(loaded.songs, loaded.exerciseBank, loaded.texts + ("web-lesson:manana" to web))
        val webTask = content.practiceTasks.single { it.id == "web-manana" }
        shell(content)
        click("1 задание")
        answer("Mañana voy")
        // A partial answer is already saved as a draft in the study model, before any check.
        assertEquals("Mañana voy", NativeStudy.model(context).answer("manana-empieza-aqui", webTask)?.getString("answer"))
        answer("Mañana voy a cantar")
        click("Проверить")
        compose.onNodeWithText("Результат сохранён").assertExists()
        assertTrue(LessonProgress(context).practiceTaskChecked(webTask))
        // The check also adds a correct review record for the web task.
        assertTrue(NativeStudy.model(context).reviewRecords().any { it.getString("taskId") == "web-manana" && it.getBoolean("correct") })
        back()
        // Back on the list, the count shows that 1 of the 1 task has been checked.
        compose.onNodeWithText("Проверено 1 из 1 заданий").assertExists()

        // A wrong answer is a mistake; after the sample is revealed a retry is checked but not credited.
        val own = practiceTaskForSong(content.practiceTasks, "lo-que-somos-jazz")
        val first = own.first()
        // The label is built from own.size with russianCount, so it fits however many tasks the
        // song has.
        click(russianCount(own.size, "задание", "задания", "заданий"))
        answer("Somos la ciudad")
        click("Проверить")
        compose.onNodeWithText("Образец: Somos luz en la ciudad").assertExists()
        // One wrong check gives one mistake.
        assertEquals(1, record(first).mistakes)
        click("Попробовать ещё раз")
        click("Показать образец")
        answer("Somos luz en la ciudad")
        click("Проверить")
        compose.onNodeWithText("Верно").assertExists()
        assertTrue(shown("Ответ сверён после просмотра образца"))
        // Still 1: the wrong try counted as an attempt, the retry after the reveal did not.
        assertEquals(1, record(first).attempts)
        // A gap draft stays on the phone and is there again after leaving.
        click("Пропуск")
        // For this task the gap form blanks the first word, Somos.
        compose.onNodeWithText("_____ luz en la ciudad").assertExists()
        answer("Som")
        back()
        click(russianCount(own.size, "задание", "задания", "заданий"))
        // Reopening the song finds the text field still holding the draft.
        compose.onNode(hasSetTextAction() and hasText("Som")).assertExists()
    }

    @Test
    fun dailySessionRunsToItsEndAndTheMistakesSessionTakesTheWrongAnswer() {
        val content = CourseRepository(context).load()
        val tasks = practiceTaskForSong(content.practiceTasks, "lo-que-somos-jazz")
        shell(content)
        click("10 минут сегодня")
        compose.onNodeWithText(tasks[0].prompt).assertExists()
        // A wrong answer to the first task; the mistakes session offers this task later.
        answer("Somos la ciudad")
        click("Проверить")
        click("Дальше →")
        answer(tasks[1].answer)
        click("Проверить")
        click("Дальше →")
        // The first test task is answered by its option.
        while (!shown(tasks.first { it.question != null }.prompt)) click("Пропустить")
        click(tasks.first { it.question != null }.answer)
        click("Проверить")
        click("Дальше →")
        while (!shown("Занятие завершено")) click("Пропустить")
        // 2 correct (tasks[1] and the option task) + 1 wrong + 5 skipped = 8 tasks.
        compose.onNodeWithText("Верно: 2 из 8 · пропущено: 5").assertExists()
        click("К песням")
        // The (1) counts the one wrong answer, to tasks[0].
        click("Разберём ошибки (1)")
        compose.onNodeWithText("Разберём ошибки").assertExists()
        compose.onNodeWithText(tasks[0].prompt).assertExists()
        compose.onNodeWithText("Задание 1 из 1").assertExists()
        // The mistakes session is open, not the screen of the finished daily session.
        assertFalse(shown("Занятие завершено"))
    }
}

/*
 * Drives the course grammar screen and the song-line study card through Compose under Robolectric,
 * finding every node by its visible text. Each test composes its screen into a newly built
 * ComponentActivity through show. It then clicks the first node that matches a label and checks
 * what shows, and, where the screen writes it, what LessonProgress recorded. The first test talks
 * to CourseGrammarScreen alone, catching its line callback in a local. The second runs the whole
 * CourseAppBody, so it also crosses between the player, its study card and the grammar topics.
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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** The grammar view and the phrase study card (composed directly: the access gate stays closed here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class GrammarPhraseStudyTest {
    /**
     * An empty compose rule launches no activity of its own; it finds the composition that show
     * puts into the activity Robolectric builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Loaded once when the test instance is built, before the test body runs, so both screens read
     * the same songs, index and exercise bank.
     */
    private val content = CourseRepository(context).load()

    /**
     * setup() takes the activity through create, start and resume before setContent, so the
     * composition is live when the rule looks for nodes.
     */
    private fun show(body: @androidx.compose.runtime.Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { MaterialTheme(darkColorScheme()) { body() } }

    /**
     * Returns false instead of failing when nothing matches, so it serves the negative checks too;
     * as a substring match, "Presente" is also found inside any longer label.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches the whole text unless part is true, and clicks only the first match; an empty match
     * list throws on the index.
     */
    private fun click(text: String, part: Boolean = false) = compose.onAllNodes(hasText(text, substring = part))[0].performClick()

    @Test
    fun topicsAreFoundFilteredAndSelfChecked() {
        // The same LessonProgress object goes to the screen, so the asserts read exactly what the
        // self-check wrote.
        val progress = LessonProgress(context)
        // Stays null until the screen calls onOpenSongLine with a song index and a line index.
        var opened: Pair<Int, Int>? = null
        show { CourseGrammarScreen(content.index, progress = progress, onOpenSongLine = { s, l -> opened = s to l }) }
        // onNode needs exactly one match, so the search field must be the only node that accepts
        // text input.
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("infinitivo")
        // Typing the query narrows the list to matching topics; "Presente" no longer shows.
        assertTrue(shown("Ir a + infinitivo") && !shown("Presente"))
        search.performTextClearance()
        // A category chip narrows the list to its topics; "Все" below lifts the filter again.
        click("Будущее время")
        assertTrue(shown("Futuro simple") && !shown("Ser / estar"))
        click("Все")
        // A topic: its song lines open the player's line; its rule and the self-check.
        click("Ser / estar")
        assertTrue(shown("Somos luz en la ciudad"))
        click("Estoy aquí contigo")
        // 0 to 1 is the first song and line index 1, the line the study card in the next test
        // labels "строка 2".
        assertEquals(0 to 1, opened)
        click("Правило и практика")
        assertTrue(shown("Somos amigos"))
        click("Soy")
        // A wrong option keeps the question open and shows the retry hint.
        assertTrue(shown("Попробуй ещё."))
        click("Estoy")
        // The right option marks question 0 of topic "ser-estar" as passed and moves on to the
        // next question.
        assertTrue(progress.grammarQuestionPassed("ser-estar", 0) && shown("«La noche ___ nuestra»"))
        // A right answer takes one mistake off, so the wrong extra answer leaves one.
        click("está")
        click("← К списку тем")
        // The filter for topics with mistakes keeps only the topics that still have one.
        click("С ошибками")
        assertTrue(shown("Ser / estar") && !shown("Presente"))
        click("Ser / estar")
        click("Правило и практика")
        click("Повторить вопросы этой темы")
        click("Убрать ошибки")
        // Clearing the mistakes from the repeat view also resets the passed mark of question 0.
        assertFalse(progress.grammarQuestionPassed("ser-estar", 0))
        click("← К списку тем")
        // With no mistakes left, the topic drops out of the still-selected mistakes filter.
        assertFalse(shown("Ser / estar"))
    }

    @Test
    fun lineCardOpensItsSectionsRulesAndWords() {
        // The whole app body this time, so the player, its study card and the grammar topics can
        // open one another.
        show { CourseAppBody(content, content.songs, content.exerciseBank) }
        // The first "Открыть" opens the first song in the player.
        compose.onAllNodesWithText("Открыть")[0].performClick()
        compose.onNodeWithText("Somos luz en la ciudad").performClick()
        click("Detalles")
        // until takes a condition; here the card's header and its listen button must both show
        // before the next step.
        compose.until { shown("Lo que somos · строка 1") && shown("▶ Слушать") }
        assertTrue(shown("Somos — форма глагола ser"))
        click("Слова")
        assertTrue(shown("luz — свет"))
        click("Правила")
        // Opening a rule from the card leaves the player, so the listen button is gone below.
        click("Правило · Ser / estar")
        compose.until { shown("← К строке песни") }
        assertTrue(shown("Estoy aquí contigo") && !shown("▶ Слушать"))
        // Back to the line: its card again, on the section it was left at.
        click("← К строке песни")
        compose.until { shown("▶ Слушать") }
        // The card comes back open on its rules section, the one it was left at.
        assertTrue(shown("Lo que somos · строка 1") && shown("Правило · Ser / estar"))
        // A song line of the topic opens the player there, with that line's card.
        click("Правило · Ser / estar")
        compose.until { shown("Примеры из песен") }
        click("Estoy aquí contigo")
        compose.until { shown("▶ Слушать") }
        // The topic's line opens as the second line of the same song, with its own grammar note.
        assertTrue(shown("Lo que somos · строка 2") && shown("Estoy — форма estar"))
        click("Понятно")
        // The progress key ends in the 1-based line number, here 2 for the line labelled "строка
        // 2".
        assertTrue(LessonProgress(context).mastery("line:${content.songs[0].id}:2") > 0)
        click("Слова")
        // A substring match, since the word's row holds more text than this; opening the word
        // leaves the player and closes the card.
        click("estar — быть", part = true)
        compose.until { !shown("▶ Слушать") }
        assertFalse(shown("Detalles"))
    }
}

/*
 * Runs the whole course shell under Robolectric and drives review, the knowledge hub, the exam,
 * statistics, verb examples and song-package import by visible text. Before each test, a reference
 * envelope is installed, the test composes CourseAppBody into an activity, and it reaches a hub
 * category through the progress screen and the "▾" menu. The tests check what LessonProgress
 * stored, such as due times, error counts and mastery. They check due times against the wall clock
 * within minute-wide windows. The import test stubs the document picker through Robolectric's
 * shadows, feeding a song package built by CourseContentTest to the picked Uri.
 */
package com.lanmeto.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Review, the knowledge hub, the exam, statistics, examples and adding a song, in the shell (behind the gate). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CourseContentTest.PackageAudio::class], qualifiers = "w400dp-h1400dp")
class KnowledgeHubTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val content = CourseRepository(context).load()
    private val progress = LessonProgress(context)
    /**
     * One minute in milliseconds; every due-time window below is built from it.
     */
    private val minute = 60_000L

    @Before
    fun references() {
        // Runs before each test, so every shell starts with the reference envelope built by
        // CourseContentTest.envelope(2) already installed.
        CourseReferenceStore.install(context, CourseContentTest.envelope(2))
    }

    /**
     * Returns the activity, so the import test can catch the activities it starts for a result.
     */
    private fun shell() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { MaterialTheme(darkColorScheme()) { CourseAppBody(content, content.songs, content.exerciseBank) } }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onFirst clicks the first match when a label shows more than once, and fails when there is
     * none.
     */
    private fun click(text: String, part: Boolean = false) = compose.onAllNodes(hasText(text, substring = part)).onFirst().performClick()

    /** The hub from the lesson progress screen, at one category of its menu. */
    private fun hub(category: String) {
        // The progress screen is found by content description, since its button is matched by no
        // text here.
        compose.onNode(hasContentDescription("Прогресс уроков")).performClick()
        click("Открыть знания")
        category(category)
    }

    private fun category(name: String) {
        // The first node that contains "▾" opens the category menu; click then picks the category
        // by its exact name.
        compose.onAllNodes(hasText("▾", substring = true)).onFirst().performClick()
        click(name)
    }

    @Test
    fun dueCardsAreRescheduledByTheAnswerAndOpenTheirLine() {
        // Due times of 1 and 2 ms after the epoch lie long past, so both grammar cards are due
        // when the review opens.
        progress.unified.put("grammar_ser-estar", LearningRecord(mastery = 1, dueMs = 1))
        progress.unified.put("grammar_future-simple", LearningRecord(mastery = 1, dueMs = 2))
        shell()
        // A substring match that picks the tasks button by part of its label.
        click(" задани", part = true)
        click("Проверка")
        assertTrue(shown("К повторению: 2") && shown("Ser / estar"))
        // The card's line opens in the player with its study card; the player's back leads to the review.
        click("Открыть строку в приложении")
        // The line opens in the player with its study card, and the player offers a way back to
        // the review.
        compose.until { shown("К проверке") && shown("Lo que somos · строка 1") }
        click("Закрыть")
        click("К проверке")
        compose.onNode(hasSetTextAction()).performTextInput("Somos la luz")
        click("Проверить понимание")
        assertTrue(shown("Somos luz en la ciudad"))
        click("Вспомнил")
        // Taken after the first rating, so the lower bound below holds with room to spare.
        val now = System.currentTimeMillis()
        assertTrue(shown("К повторению: 1") && shown("Futuro simple"))
        click("Проверить понимание")
        click("Не вспомнил")
        val remembered = progress.unified.record("grammar_ser-estar").dueMs
        val forgotten = progress.unified.record("grammar_future-simple").dueMs
        // A remembered card moves more than 23 × 60 minutes (82,800,000 ms) ahead; a forgotten one
        // comes back about ten minutes after the rating.
        assertTrue(remembered > now + 23 * 60 * minute && forgotten in now + 9 * minute..now + 11 * minute)
        assertTrue(shown("На сейчас всё повторено.") && shown("Ближайшее повторение:"))
    }

    @Test
    fun examRunShowsInStatisticsAndItsWrongTopicComesDue() {
        // single() throws unless the selection for the current run history is exactly one
        // question.
        val question = selectExamQuestions(progress.examRuns()).single()
        shell()
        hub("Экзамен")
        // 1 - correctIndex picks the other option, assuming two options: with correctIndex 1 it
        // clicks option 0.
        click(question.options[1 - question.correctIndex])
        click("Проверить")
        // The wrong answer is marked with the right option shown, and the run scores 0 of 1.
        assertTrue(shown("Ошибка · правильный ответ: ${question.options[question.correctIndex]}") && shown("Результат: 0 из 1"))
        category("Статистика")
        // One exam run is counted in the statistics, with 0 of 1 in its history.
        assertTrue(shown("Контрольные тесты: 1 · история: 0/1"))
        // "Ошибочные темы добавлены в ближайшее повторение": the topic is a due review card.
        category("Тренировка")
        assertTrue(shown("К повторению: 1") && shown("Ser / estar"))
    }

    @Test
    fun errorTopicIsRecordedAndResolvedAndAVerbListsItsLines() {
        shell()
        hub("Живые фразы")
        // The error topic's card: an answer compared with the sample, then rated.
        fun rate(answer: String, button: String): Long {
            // The first text field with this hint belongs to the error topic's card.
            compose.onAllNodes(hasSetTextAction() and hasText("Твоя фраза (необязательно)"))[0].performTextInput(answer)
            click("Сравнить с образцом")
            click(button)
            // The time is read after the rating, so the due time, set at the click, comes a little
            // before it plus the interval.
            return System.currentTimeMillis()
        }
        val recorded = rate("Soy aquí", "Повторить")
        // "Повторить" records one error for topic e1, due again 9 to 10 minutes later.
        assertEquals(1, progress.errorCount("e1"))
        assertTrue(progress.errorDue("e1") in recorded + 9 * minute..recorded + 10 * minute)
        // Rated once per showing: the card comes back when the category is opened again.
        category("Глаголы")
        category("Живые фразы")
        val resolved = rate("Estoy aquí", "Сильная память")
        assertEquals(0, progress.errorCount("e1"))
        // "Сильная память" clears the count and pushes the topic a day ahead: 1440 minutes is 24
        // hours, and the window allows for the moment the time was read.
        assertTrue(progress.errorDue("e1") in resolved + 1439 * minute..resolved + 1440 * minute)
        // A verb's lines across the course; one opens in the player.
        category("Глаголы")
        click("ser — быть")
        click("Примеры из курса")
        // The ser verb lists only its own lines, so the estar line is absent.
        assertTrue(shown("Somos luz en la ciudad") && shown("La noche es nuestra") && !shown("Estoy aquí contigo"))
        click("La noche es nuestra")
        compose.until { shown("К примерам") }
        // The fourth line of the song opens in the player, which offers a way back to the
        // examples.
        assertTrue(shown("Lo que somos · строка 4"))
    }

    @Test
    fun livingPhraseReviewAndTheSongLinesBrowser() {
        // A mastery of 1 for l1 brings that phrase into the review, counted as 1 in its header.
        progress.setMastery("l1", 1)
        shell()
        hub("Живые фразы")
        assertTrue(shown("Повторение фраз · 1"))
        compose.onAllNodes(hasSetTextAction() and hasText("Твой перевод на испанский"))[0].performTextInput("Voy a escuchar")
        click("Показать образец")
        click("Вспомнил")
        // Recalling pushes the phrase's next review more than 23 hours ahead and closes the review
        // block.
        assertTrue(progress.reviewDue("l1") > System.currentTimeMillis() + 23 * 60 * minute && !shown("Повторение фраз"))
        click("ir a + инфинитив")
        assertTrue(shown("Как работает конструкция"))
        // A song's lines: one unfolds its translation and opens in the player, whose back leads here.
        click("Разбор песен")
        click("2. Estoy aquí contigo")
        click("Открыть строку в песне")
        compose.until { shown("К карточкам") }
        assertTrue(shown("Lo que somos · строка 2"))
    }

    @Test
    fun packagePickedOnTheAddSongScreenInstalls() {
        val activity = shell()
        hub("Добавить песню")
        // A content Uri with the package's name; the test never reads a real file behind it.
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/seremos-luz.zip")
        // Any read of this Uri through the app's content resolver gets the bytes of the song
        // package CourseContentTest builds.
        shadowOf(context.contentResolver).registerInputStreamSupplier(file) { CourseContentTest.songPackage().inputStream() }
        fun pick() {
            click("Выбрать файл пакета")
            // The picker is not shown; the shadow activity hands over the intent started for a
            // result, which must ask to open a document.
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Answers that request with RESULT_OK and the picked Uri, as a picker would.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        pick()
        compose.until { shown("Песня «Seremos luz» добавлена в курс") }
        // A new repository load sees the installed song, so the package was written to storage and
        // not just to screen state.
        assertTrue(CourseRepository(context).load().songs.any { it.id == "seremos-luz" })
        // The same song again: replaced only when the learner agrees.
        pick()
        // Picking the same song id again asks before it replaces the installed version.
        compose.until { shown("Заменить «Seremos luz» новой версией из пакета?") }
        click("Обновить")
        compose.until { shown("Песня «Seremos luz» добавлена в курс") }
    }
}

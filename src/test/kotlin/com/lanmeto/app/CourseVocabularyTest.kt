/*
 * Tests the vocabulary list, its search and filters, the flashcards, a word card and the PDF
 * export. Each screen is composed directly in a fresh activity, over the bundled course. Before
 * composing, show installs a small CourseReferenceData that sets the core words, one present-tense
 * verb and one word guide. Known words are recorded in LessonProgress and read back with mastery.
 * PdfDocument is shadowed so the export's output is plain text that the test can search. The
 * 3000dp-tall window leaves room for more rows of the list to be composed and found.
 */
package com.lanmeto.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The vocabulary view, composed directly (the access gate stays closed here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp", shadows = [CourseVocabularyTest.PdfEngine::class])
class CourseVocabularyTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val content = CourseRepository(context).load()
    private val progress = LessonProgress(context)

    /** The device's part: its PDF engine, here writing the text drawn on each page as that page's stream. */
    @Implements(PdfDocument::class)
    class PdfEngine {
        // Holds one entry per finished page, in finishing order.
        private val pages = mutableListOf<String>()

        // Leaves construction empty, so no native PDF state is created.
        @Implementation
        protected fun __constructor__() = Unit

        // Page has no public constructor, so it is built by reflection. Its canvas draws into a
        // bitmap the size of the page, which lets the shadow canvas record every drawn text.
        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java).apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

        @Implementation
        fun finishPage(page: PdfDocument.Page) {
            val canvas = shadowOf(page.canvas)
            // Turns each drawn text into one text operator. y is flipped against the page height:
            // with a page height of 842 and a drawn y of 100, the line reads "Td" at 742.
            pages += (0 until canvas.textHistoryCount).joinToString("\n") { canvas.getDrawnTextEvent(it).run { "BT $x ${page.info.pageHeight - y} Td ($text) Tj ET" } }
        }

        @Implementation
        fun writeTo(out: OutputStream) = out.write(pages.joinToString("", "%PDF-1.4\n", "%%EOF") { "stream\n$it\nendstream\n" }.toByteArray())
    }

    /**
     * Replaces the process-wide CourseReferences before composing: "ser" and "luz" become the core
     * words of lo-que-somos-jazz, and "cantar" gets a present tense and a guide.
     */
    private fun show(screen: @Composable () -> Unit): ComponentActivity {
        CourseReferences.use(CourseReferenceData(
            revision = 1,
            coreVocabulary = mapOf("lo-que-somos-jazz" to listOf("ser", "luz")),
            verbPresent = mapOf("cantar" to "canto, cantas, canta, cantamos, cantáis, cantan"),
            wordGuides = mapOf("cantar" to WordGuide("Петь песню или петь вообще.", "", listOf(GuideExample("Canto en casa", "Я пою дома")), "cantando", "cantado", emptyList()))
        ))
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { MaterialTheme(darkColorScheme()) { screen() } }
        }
    }

    /**
     * The final lambda ignores both of its arguments, so any navigation requested from the list
     * does nothing here.
     */
    private fun list() = show { CourseVocabularyScreen(progress, content.index, -1, null, null, null, null, -1, false, 0, null, null) { _, _ -> } }

    /**
     * Matches whole node texts only, since the default is not a substring match.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listSearchesAndFiltersByCoreAndSong() {
        list()
        assertTrue(shown("la luz") && shown("el mar") && shown("ir"))
        val search = compose.onNode(hasSetTextAction())
        // A Cyrillic query in capitals still finds "el mar", so the search is neither limited to
        // the Spanish word nor case-sensitive.
        search.performTextInput("МОРЕ")
        assertTrue(shown("el mar") && !shown("la luz"))
        search.performTextClearance()
        compose.onNodeWithText("Filtros").performClick()
        // The core filter keeps only the words of coreVocabulary, and the button label then counts
        // one active filter.
        compose.onNodeWithText("Только учебное ядро").performClick()
        compose.onNodeWithText("Filtros (1)").assertExists()
        assertTrue(shown("la luz") && shown("ser") && !shown("la ciudad") && !shown("el mar"))
        compose.onNodeWithText("Только учебное ядро").performClick()
        // With the core filter off, picking a song limits the list to that song's words.
        compose.onNodeWithText("Mañana empieza aquí").performClick()
        assertTrue(shown("el mar") && shown("ser") && !shown("la luz"))
    }

    @Test
    fun flashcardsRecordKnownWords() {
        list()
        compose.onNodeWithText("Filtros").performClick()
        compose.onNodeWithText("Только учебное ядро").performClick()
        // Flashcards run over the filtered list, which holds the two core words.
        compose.onNodeWithText("Tarjetas").performClick()
        compose.onNodeWithText("Карточка 1 из 2").assertExists()
        compose.onNodeWithText("Показать перевод").performClick()
        assertTrue(shown("свет") && shown("Somos luz en la ciudad"))
        // Marking a word as known sets its mastery to 2 and disables the button on that card.
        compose.onNodeWithText("Уже знаю").performClick()
        assertEquals(2, progress.mastery("vocab_luz"))
        compose.onNodeWithText("Уже знаю").assertIsNotEnabled()
        compose.onNodeWithText("Продолжить").performClick()
        compose.onNodeWithText("ser").assertExists()
        compose.onNodeWithText("Выучил слово").performClick()
        assertEquals(2, progress.mastery("vocab_ser"))
        compose.onNodeWithText("← К списку слов").performClick()
        // Both words marked on the cards now carry a tick in the list.
        assertEquals(2, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
    }

    @Test
    fun wordCardShowsTheGuideAndOpensThePlayerAtALine() {
        val player = CreateCoursePlayerRef(context)
        val song = mutableStateOf(content.songs[0])
        val view = mutableStateOf("vocabulary")
        val selectedLine = mutableIntStateOf(-1)
        val returnScreen = mutableStateOf<String?>(null)
        val detailsOpen = mutableStateOf(false)
        show {
            // AppScreenVocabularyContent returns a composable that is called here. The selected
            // word is "cantar", and view, song, selectedLine, returnScreen and detailsOpen are
            // kept so they can be asserted.
            AppScreenVocabularyContent(
                progress, content.index, mutableStateOf(null), content.songs, mutableStateOf(null), song, player, mutableFloatStateOf(1f),
                mutableStateOf(true), view, mutableStateOf(null), selectedLine, mutableStateOf(null), mutableStateOf(null), mutableStateOf("cantar"),
                mutableStateOf(false), mutableStateOf(false), detailsOpen, {}, mutableStateOf(false), returnScreen,
                mutableIntStateOf(0), mutableIntStateOf(-1), mutableStateOf(false), mutableStateOf(false)
            )()
        }
        // "cantas → cantar · Presente: tú" is derived from the verbPresent entry given in show.
        assertTrue(shown("петь") && shown("cantas → cantar · Presente: tú") && shown("cantamos"))
        compose.onNodeWithText("Показать вариант ответа").performClick()
        assertEquals(2, compose.onAllNodesWithText("Canto en casa").fetchSemanticsNodes().size)
        compose.onNodeWithText("Mañana voy a cantar").performClick()
        assertEquals(listOf("player", "manana-empieza-aqui", 0, "vocabulary", true), listOf(view.value, song.value.id, selectedLine.intValue, returnScreen.value, detailsOpen.value))
        player.release()
    }

    @Test
    fun exportWritesTheShownWordsIntoAPdf() {
        val activity = list()
        // The search "la " narrows the list to words that contain it. The export must write only
        // these words.
        compose.onNode(hasSetTextAction()).performTextInput("la ")
        compose.onNodeWithContentDescription("Acciones").performClick()
        compose.onNodeWithText("Exportar PDF").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "vocabulario.pdf"), listOf(picker.intent.action, picker.intent.getStringExtra(Intent.EXTRA_TITLE)))
        val place = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Avocabulario.pdf")
        // Whatever the app writes to this uri lands in the buffer.
        val file = ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(place, it) }
        // Delivering the picker's result starts the write, after which the buffer is read and
        // searched.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(place))
        val pdf = file.toString(Charsets.UTF_8)
        assertTrue(pdf.startsWith("%PDF") && "(la luz — свет)" in pdf && "(la ciudad — город)" in pdf && "el mar" !in pdf)
    }
}

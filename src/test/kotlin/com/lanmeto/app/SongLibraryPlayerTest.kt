package com.lanmeto.app

import android.content.Context
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanmeto.stubs.PlaylistsStandIn
import com.lanmeto.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** The library and the player in the shell (composed directly: the access gate stays closed here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp", shadows = [SongLibraryPlayerTest.Speaker::class])
class SongLibraryPlayerTest {
    /**
     * An empty rule: shell starts each test's activity through Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The device's part: the speaker takes the written audio at its sample rate, on Robolectric's clock. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        @RealObject
        private lateinit var track: AudioTrack
        // heardMs holds the milliseconds from finished plays; since is the uptime when the current
        // play began, or -1 while stopped.
        private var heardMs = 0L
        private var since = -1L

        // Heard time is the saved total plus the running stretch: 300 saved and a play begun at
        // 1000, read at 1500, give 800.
        private fun heard() = heardMs + if (since < 0) 0 else SystemClock.uptimeMillis() - since

        @Implementation
        override fun play() {
            super.play()
            since = SystemClock.uptimeMillis()
        }

        // No hardware timestamps: the player goes by the playback head.
        @Implementation
        protected fun getTimestamp(timestamp: AudioTimestamp) = false

        @Implementation
        protected fun pause() {
            // The running stretch goes into the total before since is reset; in the other order
            // heard() would lose it.
            heardMs = heard()
            since = -1
        }

        @Implementation
        override fun getPlaybackHeadPosition() = minOf(super.getPlaybackHeadPosition().toLong(), heard() * track.sampleRate / 1000).toInt()
    }

    private fun shell(): ComponentActivity {
        // The content comes from the repository, and its songs and exercise bank are also passed
        // to the body on their own.
        val content = CourseRepository(context).load()
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { MaterialTheme(darkColorScheme()) { CourseAppBody(content, content.songs, content.exerciseBank) } }
        }
    }

    /**
     * Fetching nodes returns false instead of failing an assertion, so this check can run inside
     * until.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The line being sung is the selected node with that text.
     */
    private fun current(line: String) = compose.onAllNodes(hasText(line) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun libraryListsSearchesAndShowsThePlaylists() {
        StubServer.start()
        // The playlist id is 5 × 4 + 2 = 22 characters long.
        val spotify = "https://open.spotify.com/playlist/${"a1B2".repeat(5)}c3"
        PlaylistsStandIn.serve("""{"links": {"youtube": "https://music.youtube.com/playlist?list=PLcurso", "spotify": "$spotify"}}""")
        shell()
        // The links appear only after the fetch, so the test polls for them instead of asserting
        // at once.
        compose.until { shown("Spotify") }
        compose.onNodeWithText("YouTube Music").assertExists()
        compose.onNodeWithText("A2 · 4 фразы").assertExists()
        compose.onNodeWithText("B1 · 4 фразы").assertExists()
        // onNode needs exactly one match, so the search field must be the only text input on
        // screen.
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("b1")
        compose.onNodeWithText("A2 · 4 фразы").assertDoesNotExist()
        compose.onNodeWithText("B1 · 4 фразы").assertExists()
        search.performTextClearance()
        // No card matches this query; the show-all button then brings every song back.
        search.performTextInput("tango")
        compose.onNodeWithText("B1 · 4 фразы").assertDoesNotExist()
        compose.onNodeWithText("Показать все песни").performClick()
        compose.onNodeWithText("A2 · 4 фразы").assertExists()
        compose.onNodeWithText("B1 · 4 фразы").assertExists()
        // A document with a link that is not an https playlist is refused; the links shown stay.
        PlaylistsStandIn.serve("""{"links": {"youtube": "http://music.youtube.com/playlist?list=PLotro"}}""")
        // When the new document is refused, refresh returns the links it already had, in the order
        // shown.
        assertEquals(listOf("YouTube Music", "Spotify"), coursePlaylistSource(context).refresh().map { it.name })
    }

    @Test
    fun playerFollowsTheSongPlaysPhrasesAndKeepsItsPlace() {
        val activity = shell()
        // Opens the first song; the assert checks that the player starts on its first line.
        compose.onAllNodesWithText("Открыть")[0].performClick()
        assertTrue(current("Somos luz en la ciudad"))
        compose.until { current("Estoy aquí contigo") }
        compose.onNodeWithContentDescription("Пауза").performClick()
        // SetProgress takes a fraction, so 0.8 seeks to four fifths of the song.
        compose.onNodeWithContentDescription("Позиция воспроизведения").performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        compose.until { current("La noche es nuestra") }
        assertTrue(shown("♫ Припев"))
        // A phrase played once stops at the line's end; on repeat it goes back to the line's start.
        compose.onNodeWithText("Cantas y yo escucho").performClick()
        compose.onNodeWithText("Escuchar frase").performClick()
        compose.until { shown("Фрагмент · один раз") }
        // The once-only label has to disappear and the ordinary playback state has to return
        // before the time is read.
        compose.until { !shown("Фрагмент · один раз") && shown("Воспроизведение") }
        compose.onNodeWithText("0:06").assertExists()
        compose.onNodeWithText("Repetir frase").performClick()
        // The time must reach 0:05 and then 0:04, so it has to run on and then jump back, which
        // one play from the line's start would not show.
        compose.until { shown("0:05") }
        compose.until { shown("0:04") }
        compose.onNodeWithText("Повтор фрагмента включён").assertExists()
        // Back leaves the player; another song keeps this one's place, and it comes back there.
        activity.onBackPressedDispatcher.onBackPressed()
        // Waits for the library screen before opening the second song.
        compose.until { shown("Музыкальная студия") }
        compose.onAllNodesWithText("Открыть")[1].performClick()
        compose.until { current("Mañana voy a cantar") }
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onAllNodesWithText("Открыть")[0].performClick()
        // Reopening the first song finds the line it was left on, not its first line.
        assertTrue(current("Cantas y yo escucho"))
    }
}

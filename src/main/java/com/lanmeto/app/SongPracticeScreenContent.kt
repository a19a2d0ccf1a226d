package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Builds the SongPracticeScreen panel and forwards its callbacks. */
internal class SongPracticeScreenContent(
   private val allCourseSongs: List<Song>,
   private val practiceTasks: List<SongPracticeTask>,
   private val courseQuestions: List<CourseQuestion>,
   private val studySong: Song,
   private val progress: LessonProgress,
    private val courseIndex: CourseIndex,
    private val viewState: MutableState<String>,
    private val player: Player,
    private val playerReturnScreenState: MutableState<String?>,
    private val songState: MutableState<Song>,
    private val speedState: MutableFloatState,
    private val translationState: MutableState<Boolean>,
    private val selectedLineState: MutableIntState,
    private val cardReturnScreenState: MutableState<String?>,
    private val fromSongExplanationState: MutableState<Boolean>,
    private val grammarTargetState: MutableState<String?>,
    private val vocabularyFromLineState: MutableState<Boolean>,
    private val vocabularySongState: MutableIntState,
    private val vocabularyTargetState: MutableState<String?>,
   private val session: ShortStudySession,
    private val pendingLineJumpState: MutableState<Boolean>,
    private val learningRevisionState: MutableIntState,
    private val shortSessionState: MutableState<ShortStudySession?>,
) {
    /**
     * Every callback writes the shared screen state first and switches viewState last, so the next
     * screen reads its return screen, song and line already set. Screens opened from here return
     * to "daily".
     */
    @Composable
    internal fun Content() {
        // Opening a line pauses playback, loads the example's song, then stores the line and
        // raises pendingLineJump so the player jumps there. example.songIndex must index
        // allCourseSongs or the lookup throws. Vocabulary opens with song -1 and no line origin.
        // onSessionAnswer and onSessionNext fall back to session when no short session is stored.
        // Each progress change increments the revision so that observers see a new value.
        SongPracticeScreen(
        songs = allCourseSongs,
        tasks = practiceTasks,
        questions = courseQuestions,
        songId = studySong.id,
        progress = progress,
        index = courseIndex,
        onSelectSong = { },
        onSessionExit = { viewState.value = "library" },
        onBackToSong = { },
        onOpenLine = { example: CourseExample ->
            player.pause()
            playerReturnScreenState.value = "daily"
            chooseSong(progress, player, songState, speedState, translationState, allCourseSongs[example.songIndex], playWhenReady = false)
            selectedLineState.intValue = example.lineIndex
            pendingLineJumpState.value = true
            viewState.value = "player"
        },
        onOpenGrammar = { topicId ->
            cardReturnScreenState.value = "daily"
            fromSongExplanationState.value = false
            grammarTargetState.value = topicId
            viewState.value = "grammar"
        },
        onOpenWord = { expression ->
            cardReturnScreenState.value = "daily"
            vocabularyFromLineState.value = false
            vocabularySongState.intValue = -1
            vocabularyTargetState.value = expression
            viewState.value = "vocabulary"
        },
        onProgressChanged = { learningRevisionState.intValue = learningRevisionState.intValue + 1 },
        shortSession = session,
        onSessionAnswer = { correct ->
            shortSessionState.value = progress.shortStudy.answer(shortSessionState.value ?: session, correct)
        },
        onSessionNext = { shortSessionState.value = progress.shortStudy.next(shortSessionState.value ?: session) },
        onReview = { },
        )
    }
}

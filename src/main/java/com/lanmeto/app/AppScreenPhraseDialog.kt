/*
 * Shows a phrase study dialog for the current song line and turns each of its callbacks into
 * writes on shared screen state. The class is a composable function object. invoke reads the song
 * and selected line and passes them, with the course data, to PhraseStudyDialog. Every callback
 * except onLearningChanged first closes the dialog by clearing detailsOpenState. Opening a word or
 * grammar card records the song id and line index as the card's origin, clears any earlier return
 * screen, sets the target and then switches viewState. Playback starts only for a valid time
 * window, and learning changes bump a revision counter that other screens can observe.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Takes state holders rather than plain values, so the callbacks can write navigation and playback
 * state that the owning screen also reads.
 */
internal class AppScreenPhraseDialog(
    private val courseIndex: CourseIndex,
    private val practiceTasks: List<SongPracticeTask>,
    private val courseQuestions: List<CourseQuestion>,
    private val progress: LessonProgress,
    private val detailsOpenState: MutableState<Boolean>,
    private val lineCardOriginState: MutableState<Pair<String, Int>?>,
    private val songState: MutableState<Song>,
    private val selectedLineState: MutableIntState,
    private val vocabularyTargetState: MutableState<String?>,
    private val vocabularyFromLineState: MutableState<Boolean>,
    private val vocabularySongState: MutableIntState,
    private val viewState: MutableState<String>,
    private val grammarTargetState: MutableState<String?>,
    private val fromSongExplanationState: MutableState<Boolean>,
    private val playerModeState: MutableState<String>,
    private val playbackState: MutableState<PlayerPlayback>,
    private val player: Player,
    private val positionState: MutableLongState,
    private val learningRevisionState: MutableIntState,
    private val cardReturnScreenState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state values here, during composition, subscribes this call to them, so the
        // dialog recomposes when the song or selected line changes.
        val song = songState.value
        val selectedLine = selectedLineState.intValue
        PhraseStudyDialog(song = song,
            selectedLine = selectedLine,
            courseIndex = courseIndex,
            practiceTasks = practiceTasks,
            courseQuestions = courseQuestions,
            progress = progress,
            onDismiss = { detailsOpenState.value = false },
            onOpenWord = {
                // Read the current song and line at click time, not the values from composition
                lineCardOriginState.value =
                    songState.value.id to selectedLineState.intValue
                vocabularyTargetState.value = it
                // The line is the origin now, not a task left earlier.
                cardReturnScreenState.value = null
                vocabularyFromLineState.value = true
                vocabularySongState.intValue = -1
                detailsOpenState.value = false
                viewState.value = "vocabulary"
            },
            onOpenGrammar = {
                lineCardOriginState.value =
                    songState.value.id to selectedLineState.intValue
                grammarTargetState.value = it
                cardReturnScreenState.value = null
                fromSongExplanationState.value = true
                detailsOpenState.value = false
                viewState.value = "grammar"
            },
            onPlay = { start, end, practice ->
                detailsOpenState.value = false
                playerModeState.value = "Учить"
                if (end > start && start >= 0L) {
                    // The player mode is set and the dialog closed even when the window is
                    // rejected, for example start 1500 and end 1500, or start -1. In those cases
                    // playPhrase is not called.
                    playPhrase(player,
                        playbackState,
                        positionState,
                        PlaybackWindow(start, end),
                        practice)
                }
            },
            onLearningChanged = {
                learningRevisionState.intValue =
                    learningRevisionState.intValue + 1
            })
    }
}

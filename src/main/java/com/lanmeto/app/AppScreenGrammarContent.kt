/*
 * Renders the grammar tab as a composable object that reads and writes UI state shared with the
 * other screens. On each composition it picks the back action by source. A pending card return
 * screen wins over a song-line origin, and with neither set the screen gets no back action. The
 * back actions and the song-line link all switch screens by writing to the shared view state.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.media3.common.Player

/**
 * Contenido del tab de gramática: muestra CourseGrammarScreen con el botón de
 * vuelta que corresponde al origen (tarjeta en curso o línea de la canción).
 */
internal class AppScreenGrammarContent(
    private val courseIndex: CourseIndex,
    private val progress: LessonProgress,
    private val cardReturnScreen: MutableState<String?>,
    private val allCourseSongs: List<Song>,
    private val practiceSongId: MutableState<String?>,
    private val song: MutableState<Song>,
    private val player: Player,
    private val speed: MutableFloatState,
    private val translation: MutableState<Boolean>,
    private val view: MutableState<String>,
    private val lineCardOrigin: MutableState<Pair<String, Int>?>,
    private val selectedLine: MutableIntState,
    private val grammarTarget: MutableState<String?>,
    private val knowledgeTarget: MutableState<String?>,
    private val vocabularyTarget: MutableState<String?>,
    private val vocabularyFromLine: MutableState<Boolean>,
    private val fromSongExplanation: MutableState<Boolean>,
    private val detailsOpen: MutableState<Boolean>,
    private val planControl: @Composable () -> Unit,
    private val playerReturnScreen: MutableState<String?>,
    private val planRevision: MutableIntState,
    private val pendingLineJump: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Reading these states during composition makes the back action and label follow any change to
     * cardReturnScreen or fromSongExplanation.
     */
    @Composable
    override fun invoke() {
        // La pantalla se recrea al cambiar el objetivo o la revisión del plan.
        key(grammarTarget.value, planRevision.intValue) {
            // Because of the key above, any state remembered inside this screen starts fresh for
            // each new topic or plan revision.
            CourseGrammarScreen(
                courseIndex = courseIndex,
                targetTopicId = grammarTarget.value,
                progress = progress,
                onBackToSource = if (cardReturnScreen.value != null) {
                    {
                        // The value is read again on click because the lambda was chosen at an
                        // earlier composition and the state may have been cleared since.
                        val target = cardReturnScreen.value
                        if (target != null) {
                            // Only the "exercises" origin restores the practice song first; any
                            // other target just switches the view.
                            if (target == "exercises") {
                                restorePracticeSong(
                                    allCourseSongs, practiceSongId, progress,
                                    player, song, speed, translation,
                                )
                            }
                            view.value = target
                            // Clearing this after the switch means a later visit falls back to the
                            // song-line branch or to no back action.
                            cardReturnScreen.value = null
                        }
                    }
                } else if (fromSongExplanation.value) {
                    { // rama origen: línea de la canción
                        // This branch receives the whole set of line and target states, so the
                        // line-return path can reset them together with the view.
                        returnToLineCard(
                            lineCardOrigin, allCourseSongs, pendingLineJump,
                            progress, player, song, speed, translation,
                            selectedLine, grammarTarget, knowledgeTarget,
                            vocabularyTarget, vocabularyFromLine,
                            fromSongExplanation, view, detailsOpen,
                        )
                    }
                } else {
                    // With null the screen has no back action, although backLabel still falls to
                    // the song-line text.
                    null
                },
                backLabel = if (cardReturnScreen.value != null) {
                    "К заданию"
                } else {
                    "К строке песни"
                },
                planControl = planControl,
                onOpenSongLine = { songIndex, lineIndex ->
                    allCourseSongs.getOrNull(songIndex)?.let { target ->
                        playerReturnScreen.value = "grammar"
                        // Si veníamos de Ejercicios, la canción se elige sin arrancar.
                        val fromExercises = cardReturnScreen.value == "exercises"
                        // For example, when cardReturnScreen is "exercises", the last argument is
                        // false; for any other value or null, it is true.
                        chooseSong(
                            progress, player, song, speed, translation,
                            target, !fromExercises,
                        )
                        // An out-of-range songIndex gives null from getOrNull, so nothing below
                        // runs and the view stays on grammar.
                        selectedLine.intValue = lineIndex
                        // The line index and jump flag are set before the view changes, so the
                        // player can open at that line with details expanded.
                        pendingLineJump.value = true
                        detailsOpen.value = true
                        // playerReturnScreen was set to "grammar" above so the player can come
                        // back to this tab.
                        view.value = "player"
                    }
                },
            )
        }
    }
}

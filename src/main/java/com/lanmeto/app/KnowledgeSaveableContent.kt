/*
 * Shows the knowledge screen inside a saved-state slot named "knowledge" and turns its callbacks
 * into writes on the shared navigation state. Each action works by setting the target state first
 * and then `view`, which switches the screen. One action opens exercise practice, one returns to
 * the line card, one jumps to a song line in the player, and one opens course examples. The
 * back-to-line action is offered only while `fromSongExplanation` is true.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.media3.common.Player

internal class KnowledgeSaveableContent(
    private val savedScreens: SaveableStateHolder,
    private val lineCardOrigin: MutableState<Pair<String, Int>?>,
    private val allCourseSongs: List<Song>,
    private val progress: LessonProgress,
    private val song: MutableState<Song>,
    private val player: Player,
    private val speed: MutableFloatState,
    private val translation: MutableState<Boolean>,
    private val selectedLine: MutableIntState,
    private val grammarTarget: MutableState<String?>,
    private val knowledgeTarget: MutableState<String?>,
    private val vocabularyTarget: MutableState<String?>,
    private val vocabularyFromLine: MutableState<Boolean>,
    private val fromSongExplanation: MutableState<Boolean>,
    private val view: MutableState<String>,
    private val detailsOpen: MutableState<Boolean>,
    private val courseIndex: CourseIndex,
    private val exercises: List<Exercise>,
    private val practiceSongId: MutableState<String?>,
    private val cardReturnScreen: MutableState<String?>,
    private val playerReturnScreen: MutableState<String?>,
    private val examplesRequest: MutableState<CourseExampleRequest?>,
    private val knowledgeCategory: MutableState<String>,
    private val pendingLineJump: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        savedScreens.SaveableStateProvider("knowledge") {
            // Changing the category, the target or the origin flag gives a new key, so remembered
            // state inside the screen is thrown away and it starts fresh.
            key(knowledgeCategory.value, knowledgeTarget.value, fromSongExplanation.value) {
                val openedFromLineExplanation by fromSongExplanation
                KnowledgeScreen(
                    progress,
                    courseIndex,
                    { index ->
                        val exercise = exercises.getOrNull(index)
                        // `getOrNull` turns an out-of-range exercise index into null, and the tap
                        // then does nothing.
                        if (exercise != null) {
                            // Keeps the current song when its id is in the exercise's lessons.
                            // Otherwise it takes the first course song that is. For example, with
                            // current id "a" and lessonIds ["b","c"], it picks whichever of b or c
                            // comes first in `allCourseSongs`.
                            val targetSong = allCourseSongs.firstOrNull { it.id == song.value.id && it.id in exercise.lessonIds }
                                ?: allCourseSongs.firstOrNull { it.id in exercise.lessonIds }
                            if (targetSong != null) {
                                openSongPractice(player, progress, song, speed, translation, practiceSongId, cardReturnScreen, playerReturnScreen, fromSongExplanation, view, targetSong)
                            }
                        }
                    },
                    knowledgeCategory.value,
                    knowledgeTarget.value,
                    if (openedFromLineExplanation) {
                        {
                            returnToLineCard(lineCardOrigin, allCourseSongs, pendingLineJump, progress, player, song, speed, translation, selectedLine, grammarTarget, knowledgeTarget, vocabularyTarget, vocabularyFromLine, fromSongExplanation, view, detailsOpen)
                        }
                    } else {
                        // A null callback gives the screen no way back to a line card.
                        null
                    },
                    allCourseSongs.indexOfFirst { it.id == song.value.id }.coerceAtLeast(0),
                    { songIndex, lineIndex ->
                        allCourseSongs.getOrNull(songIndex)?.let { targetSong ->
                            playerReturnScreen.value = "knowledge"
                            // Loads the chosen song without starting playback.
                            chooseSong(progress, player, song, speed, translation, targetSong, playWhenReady = false)
                            // The line index, the jump flag and the open details are all set
                            // before `view` changes, so the player sees the full request when it
                            // appears.
                            selectedLine.intValue = lineIndex
                            pendingLineJump.value = true
                            detailsOpen.value = true
                            view.value = "player"
                        }
                    },
                    { request ->
                        examplesRequest.value = request
                        // The request is stored before the view switches, so the examples screen
                        // can read it at once.
                        view.value = "examples"
                    },
                    exercises,
                )
            }
        }
    }
}

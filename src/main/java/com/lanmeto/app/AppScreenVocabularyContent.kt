/*
 * Shows the course vocabulary screen and connects its back and open-line actions to shared
 * navigation state. The back action and its label depend on where the user came from: a returning
 * screen (such as exercises), a song line, or neither. Choosing a line sets the state the player
 * needs, picks the song and switches the view to the player. All state lives in caller-owned
 * MutableState objects, so every write here changes what the rest of the app shows.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.media3.common.Player

internal class AppScreenVocabularyContent(private val progress: LessonProgress, private val courseIndex: CourseIndex, private val cardReturnScreen: MutableState<String?>, private val allCourseSongs: List<Song>, private val practiceSongId: MutableState<String?>, private val song: MutableState<Song>, private val player: Player, private val speed: MutableFloatState, private val translation: MutableState<Boolean>, private val view: MutableState<String>, private val lineCardOrigin: MutableState<Pair<String, Int>?>, private val selectedLine: MutableIntState, private val grammarTarget: MutableState<String?>, private val knowledgeTarget: MutableState<String?>, private val vocabularyTarget: MutableState<String?>, private val vocabularyFromLine: MutableState<Boolean>, private val fromSongExplanation: MutableState<Boolean>, private val detailsOpen: MutableState<Boolean>, private val planControl: @Composable () -> Unit, private val returnToDictionary: MutableState<Boolean>, private val playerReturnScreen: MutableState<String?>, private val planRevision: MutableIntState, private val vocabularySong: MutableIntState, private val pendingLineJump: MutableState<Boolean>, private val vocabularyCore: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Recreate the vocabulary screen whenever the target word or the plan revision changes
        key(vocabularyTarget.value, planRevision.intValue) {
            // The back target is chosen by priority: a pending return screen wins over a line-card
            // origin, and with neither there is no back action at all (null).
            val onBack = if (cardReturnScreen.value != null) fun() {
                val fromScreen = cardReturnScreen.value
                if (fromScreen != null) {
                    // Coming back to exercises first restores the practice song, so the exercise
                    // view gets its song again rather than whatever the dictionary last played.
                    if (fromScreen == "exercises") restorePracticeSong(allCourseSongs, practiceSongId, progress, player, song, speed, translation)
                    view.value = fromScreen
                    // Cleared after use so a later vocabulary visit does not return to this screen
                    // again.
                    cardReturnScreen.value = null
                }
            } else if (vocabularyFromLine.value) fun() {
                returnToLineCard(lineCardOrigin, allCourseSongs, pendingLineJump, progress, player, song, speed, translation, selectedLine, grammarTarget, knowledgeTarget, vocabularyTarget, vocabularyFromLine, fromSongExplanation, view, detailsOpen)
            } else null
            // The label looks only at cardReturnScreen, so it reads "К строке песни" even when
            // onBack is null.
            val backLabel = if (cardReturnScreen.value != null) "К заданию" else "К строке песни"
            // Gives -1 when the playing song is not in allCourseSongs.
            val currentSongIndex = allCourseSongs.indexOfFirst { it.id == song.value.id }
            val onOpenLine = fun(songIndex: Int, lineIndex: Int) {
                // The song index points into allCourseSongs; an out-of-range index does nothing.
                val targetSong = allCourseSongs.getOrNull(songIndex)
                if (targetSong != null) {
                    // These two flags let the player route back to the vocabulary screen instead
                    // of its default return.
                    returnToDictionary.value = true
                    playerReturnScreen.value = "vocabulary"
                    // The song state is reset unless the user arrived from exercises; for example
                    // cardReturnScreen "exercises" gives reset = false.
                    val reset = cardReturnScreen.value != "exercises"
                    chooseSong(progress, player, song, speed, translation, targetSong, reset)
                    // The line index and jump request are set after chooseSong, so they apply to
                    // the newly chosen song.
                    selectedLine.intValue = lineIndex
                    pendingLineJump.value = true
                    detailsOpen.value = true
                    view.value = "player"
                }
            }
            CourseVocabularyScreen(progress, courseIndex, vocabularySong.intValue, vocabularyTarget.value, onBack, null, backLabel, currentSongIndex, vocabularyCore.value, planRevision.intValue, planControl, null, onOpenLine)
        }
    }
}

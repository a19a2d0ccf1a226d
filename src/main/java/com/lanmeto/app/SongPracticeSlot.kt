/*
 * Shows the song practice screen and turns each of its callbacks into player calls and writes to
 * state holders shared with the rest of the app. Navigation works by setting view to a screen key
 * such as "player", "review", "grammar" or "vocabulary". Before opening the player, grammar or
 * vocabulary from here, the matching return screen is set to "exercises". Progress changes
 * increment learningRevision, and planRevision is passed in as navigationRevision.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.media3.common.Player

/**
 * Owns no state of its own: every holder comes from the caller, so writes here are seen by whoever
 * else reads the same holders.
 */
class SongPracticeSlot(
    private val savedScreens: SaveableStateHolder,
    private val allCourseSongs: List<Song>,
    private val practiceTasks: List<SongPracticeTask>,
    private val courseQuestions: List<CourseQuestion>,
    private val progress: LessonProgress,
    private val courseIndex: CourseIndex,
    private val player: Player,
    private val song: MutableState<Song>,
    private val speed: MutableFloatState,
    private val translation: MutableState<Boolean>,
    private val practiceSongId: MutableState<String?>,
    private val playback: MutableState<PlayerPlayback>,
    private val selectedLine: MutableIntState,
    private val view: MutableState<String>,
    private val playerReturnScreen: MutableState<String?>,
    private val cardReturnScreen: MutableState<String?>,
    private val fromSongExplanation: MutableState<Boolean>,
    private val grammarTarget: MutableState<String?>,
    private val vocabularyFromLine: MutableState<Boolean>,
    private val vocabularySong: MutableIntState,
    private val vocabularyTarget: MutableState<String?>,
    private val planControl: @Composable () -> Unit,
    private val pendingLineJump: MutableState<Boolean>,
    private val learningRevision: MutableIntState,
    private val planRevision: MutableIntState
) {
    @Composable
    fun Content() {
        // The key keeps the screen's saveable state while it is off-screen, as long as
        // savedScreens lives; it must stay unique among this holder's providers.
        savedScreens.SaveableStateProvider("song-practice") {
            SongPracticeScreen(
                songs = allCourseSongs,
                tasks = practiceTasks,
                questions = courseQuestions,
                songId = practiceSongId.value ?: song.value.id,
                progress = progress,
                index = courseIndex,
                onSelectSong = { target ->
                    player.pause()
                    chooseSong(progress, player, song, speed, translation, target)
                    practiceSongId.value = target.id
                },
                onBackToSong = {
                    playback.releasePhrase()
                    restorePracticeSong(allCourseSongs, practiceSongId, progress, player, song, speed, translation)
                    selectedLine.intValue = -1
                    view.value = "player"
                },
                onReview = {
                    player.pause()
                    view.value = "review"
                },
                onOpenLine = { example ->
                    player.pause()
                    playerReturnScreen.value = "exercises"
                    chooseSong(progress, player, song, speed, translation, allCourseSongs[example.songIndex], playWhenReady = false)
                    selectedLine.intValue = example.lineIndex
                    pendingLineJump.value = true
                    view.value = "player"
                },
                onOpenGrammar = { topic ->
                    cardReturnScreen.value = "exercises"
                    fromSongExplanation.value = false
                    grammarTarget.value = topic
                    view.value = "grammar"
                },
                onOpenWord = { word ->
                    cardReturnScreen.value = "exercises"
                    vocabularyFromLine.value = false
                    vocabularySong.intValue = -1
                    vocabularyTarget.value = word
                    view.value = "vocabulary"
                },
                onProgressChanged = { learningRevision.intValue = learningRevision.intValue + 1 },
                navigationRevision = planRevision.intValue,
                planControl = planControl
            )
        }
    }
}

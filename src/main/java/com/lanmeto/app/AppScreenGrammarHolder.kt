/*
 * Wraps the grammar tab in the SaveableStateHolder under the key "grammar", so state saved with
 * rememberSaveable inside it outlives switches to other tabs. It forwards every constructor value
 * unchanged to a new AppScreenGrammarContent built each time the provider content composes. The
 * content itself also resets its inner state when the grammar target or plan revision changes.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.media3.common.Player

/**
 * Envuelve el tab de gramática en su SaveableStateProvider para conservar
 * su estado entre cambios de tab.
 */
internal class AppScreenGrammarHolder(
    private val savedScreens: SaveableStateHolder,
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
    @Composable
    override fun invoke() {
        // The key must differ from the other screens' keys in the same holder, because saved state
        // is stored and restored by this string.
        savedScreens.SaveableStateProvider(
            key = "grammar",
            // Called inside a lambda: the Compose compiler gives the class no bridge for calls
            // through the function type.
            content = { AppScreenGrammarContent(courseIndex, progress, cardReturnScreen, allCourseSongs, practiceSongId, song, player, speed, translation, view, lineCardOrigin, selectedLine, grammarTarget, knowledgeTarget, vocabularyTarget, vocabularyFromLine, fromSongExplanation, detailsOpen, planControl, playerReturnScreen, planRevision, pendingLineJump)() },
        )
    }
}

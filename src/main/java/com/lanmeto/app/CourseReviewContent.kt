package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Builds the CourseReviewScreen panel and forwards its callbacks. */
internal class CourseReviewContent(
    private val courseIndex: CourseIndex,
    private val exercises: List<Exercise>,
   private val progress: LessonProgress,
    private val viewState: MutableState<String>,
    private val playerReturnScreenState: MutableState<String?>,
    private val songState: MutableState<Song>,
    private val player: Player,
    private val speedState: MutableFloatState,
    private val translationState: MutableState<Boolean>,
    private val allCourseSongs: List<Song>,
    private val selectedLineState: MutableIntState,
    private val detailsOpenState: MutableState<Boolean>,
   private val pendingLineJumpState: MutableState<Boolean>,
) {
    /**
     * songNo must index allCourseSongs or the lookup throws. lineNo is stored after chooseSong,
     * with pendingLineJump raised, so the player jumps to that line.
     */
    @Composable
    internal fun Content() {
        // The player returns to "review" with details open. viewState switches last so the player
        // finds the song and line already set. Back goes to "exercises".
        CourseReviewScreen(
        courseIndex = courseIndex,
        exercises = exercises,
        progress = progress,
        onBack = { viewState.value = "exercises" },
        onReviewLine = { songNo: Int, lineNo: Int ->
            playerReturnScreenState.value = "review"
            chooseSong(progress, player, songState, speedState, translationState, allCourseSongs[songNo], intro = false)
            selectedLineState.intValue = lineNo
            pendingLineJumpState.value = true
            detailsOpenState.value = true
            viewState.value = "player"
        }
        )
    }
}

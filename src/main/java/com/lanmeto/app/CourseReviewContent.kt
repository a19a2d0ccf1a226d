/*
 * Shows the course's due review cards one at a time and connects that screen to the app's
 * navigation state. CourseReviewScreen builds the card list once per course and exercise set,
 * finds the due cards from the progress records at a stored timestamp, and shows either the first
 * due card or a summary. It hands the answer counter and the revision counter to ReviewCardItem.
 * CourseReviewContent turns the screen's callbacks into writes to shared view, song and line
 * state.
 */
package com.lanmeto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * The course's cards that are due: word, grammar and task cards, the most troubled first, one at
 * a time. An answer reschedules the card and brings the next; with nothing due, the summary tells
 * when the next review comes.
 */
@Composable
internal fun CourseReviewScreen(
    courseIndex: CourseIndex,
    exercises: List<Exercise>,
    progress: LessonProgress,
    onBack: (() -> Unit)? = null,
    onReviewLine: (Int, Int) -> Unit = { _, _ -> },
) {
    // Rebuilt only when courseIndex or exercises change; progress changes alone reuse the same
    // list.
    val cards = remember(courseIndex, exercises) { courseReviewCards(courseIndex, exercises) }
    // Keys the timestamp below: any change to this value makes `now` take a fresh clock reading.
    val revision = remember { mutableIntStateOf(0) }
    // Shown in the header; it lives only in this composition, so it starts again at 0 when the
    // screen leaves it.
    val sessionAnswers = remember { mutableIntStateOf(0) }
    // Read again after every answer, so the card just answered is no longer due.
    val now = remember(revision.intValue) { mutableLongStateOf(System.currentTimeMillis()) }
    // Recomputed on every recomposition, looking up each card's record through progress.unified.
    val due = dueReviewCards(cards, progress.unified::record, now.longValue)
    // The system back gesture runs the same callback as the header button, and is caught only when
    // onBack is given.
    onBack?.let { BackHandler(onBack = it) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        onBack?.let { back -> item { TextButton(onClick = back) { Text("← К заданиям") } } }
        item {
            Text("Повторение", style = MaterialTheme.typography.headlineSmall)
            Text("К повторению: ${due.size} · ответов за занятие: ${sessionAnswers.intValue}", color = MaterialTheme.colorScheme.primary)
        }
        // Keying the item by the card's key gives each new card its own remembered state instead
        // of reusing the state of the card just answered.
        if (due.isNotEmpty()) item(due.first().key) { ReviewCardItem(progress, due.first(), courseIndex, onReviewLine, sessionAnswers, revision) }
        else item { ReviewSummaryItem(cards, progress, now) }
    }
}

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
    @Composable
    internal fun Content() {
        // songNo must index allCourseSongs or the lookup throws; the song loads paused, and
        // pendingLineJump with the stored line makes the player jump to that line with details
        // open.
        CourseReviewScreen(
        courseIndex = courseIndex,
        exercises = exercises,
        progress = progress,
        onBack = { viewState.value = "exercises" },
        onReviewLine = { songNo: Int, lineNo: Int ->
            playerReturnScreenState.value = "review"
            chooseSong(progress, player, songState, speedState, translationState, allCourseSongs[songNo], playWhenReady = false)
            selectedLineState.intValue = lineNo
            pendingLineJumpState.value = true
            detailsOpenState.value = true
            viewState.value = "player"
        }
        )
    }
}

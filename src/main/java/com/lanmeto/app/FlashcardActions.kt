/*
 * Renders the two rating buttons for one flashcard, working only on state handed in by the caller.
 * A click saves a mastery level under the "vocab_" key of the card's word and increments the
 * revision and card-index counters. It then hides the meaning again and launches a scroll to the
 * list's first item on the given scope.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * invoke is an extension on FlowRowScope, so it only runs inside a FlowRow, which provides weight;
 * that layout API needs the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
class FlashcardActions(
    private val progress: LessonProgress,
    private val card: CourseLexeme,
    private val cardIndex: androidx.compose.runtime.MutableIntState,
    private val revealMeaning: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val flashcardListState: androidx.compose.foundation.lazy.LazyListState,
    private val revision: androidx.compose.runtime.MutableIntState,
) {
    // Each button stores the card's mastery level, moves to the next card and scrolls back to the top.
    @Composable
    operator fun androidx.compose.foundation.layout.FlowRowScope.invoke() {
        // Records mastery level 1, the lower of the two levels these buttons set.
        OutlinedButton(
            onClick = {
                progress.setMastery("vocab_${card.word.key}", 1)
                revision.intValue += 1
                cardIndex.intValue += 1
                revealMeaning.value = false
                scope.launch { flashcardListState.scrollToItem(0) }
            },
            modifier = Modifier.widthIn(min = 160.dp).weight(1f),
            shape = courseActionShape,
        ) { Text("Aún estoy aprendiendo") }
        // Same steps as the outlined button, but records mastery level 2.
        Button(
            onClick = {
                progress.setMastery("vocab_${card.word.key}", 2)
                revision.intValue += 1
                cardIndex.intValue += 1
                revealMeaning.value = false
                scope.launch { flashcardListState.scrollToItem(0) }
            },
            modifier = Modifier.widthIn(min = 160.dp).weight(1f),
            shape = courseActionShape,
        ) { Text("Ya la recuerdo") }
    }
}

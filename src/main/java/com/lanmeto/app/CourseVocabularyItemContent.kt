/*
 * Adds one flashcard item to a lazy list that shows a single lexeme from displayed, with its
 * meaning hidden until the user reveals it. The card shown is picked by cardIndex modulo the list
 * size, so moving past the last card wraps back to the first. The buttons write into state the
 * caller passes in: selectedWord gets the word key, revealMeaning toggles the translation, and
 * progress stores mastery under keys of the form vocab_<key>. Marking a word also increments
 * revision, and scrolls of flashcardListState are launched in scope.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalLayoutApi::class)
fun LazyListScope.flashcardVocabTab(
    displayed: List<CourseLexeme>,
    cardIndex: MutableIntState,
    selectedWord: MutableState<String>,
    revealMeaning: MutableState<Boolean>,
    words: List<CourseLexeme>,
    progress: LessonProgress,
    scope: CoroutineScope,
    flashcardListState: LazyListState,
    revision: MutableIntState
) {
    item {
        // The modulo keeps the index in range however far cardIndex has been incremented: with 5
        // cards and cardIndex 7, the card at position 2 is shown. An empty displayed list makes
        // this division throw ArithmeticException.
        val card = displayed[cardIndex.intValue % displayed.size]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The counter is one-based and uses the same modulo, so cardIndex 7 with 5 cards
                // reads "3 of 5".
                Text(
                    "Карточка ${cardIndex.intValue % displayed.size + 1} из ${displayed.size}",
                    style = MaterialTheme.typography.labelMedium
                )
                Text(card.word.displayLabel, style = MaterialTheme.typography.headlineMedium)
                if (revealMeaning.value) {
                    Text(card.word.meaning, style = MaterialTheme.typography.titleMedium)
                    // Only the first occurrence is shown as the example line, and a word with no
                    // occurrences shows none.
                    card.occurrences.firstOrNull()?.let { hit ->
                        Text(hit.line, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Only stores the word key in selectedWord; nothing in this function reads it
                // back.
                TextButton(
                    onClick = { selectedWord.value = card.word.key }
                ) {
                    Text("Показать примеры")
                }
                Button(
                    onClick = { revealMeaning.value = !revealMeaning.value },
                    modifier = Modifier.fillMaxWidth(),
                    shape = courseActionShape
                ) {
                    Text(if (revealMeaning.value) "Скрыть перевод" else "Показать перевод")
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Advances without touching mastery and hides the meaning, so the next card
                    // starts unrevealed.
                    AssistChip(
                        onClick = {
                            cardIndex.intValue++
                            revealMeaning.value = false
                            scope.launch { flashcardListState.animateScrollToItem(0) }
                        },
                        label = { Text("Продолжить") }
                    )
                    // Sets mastery to 2, restarts at the first card and bumps revision. The scroll
                    // is launched only when the stored mastery was not above 0 beforehand, and it
                    // waits 350 ms first. The chip is enabled only while mastery is below 2, so it
                    // cannot be tapped again once it has taken effect.
                    AssistChip(
                        onClick = {
                            val wasCalibrated = progress.mastery("vocab_${card.word.key}") > 0
                            progress.setMastery("vocab_${card.word.key}", 2)
                            cardIndex.intValue = 0
                            revealMeaning.value = false
                            revision.intValue++
                            if (!wasCalibrated) {
                                scope.launch {
                                    delay(350)
                                    flashcardListState.animateScrollToItem(0)
                                }
                            }
                        },
                        label = { Text("Уже знаю") },
                        enabled = progress.mastery("vocab_${card.word.key}") < 2
                    )
                    // Writes the same mastery value as the previous chip, but moves forward one
                    // card instead of restarting. It scrolls on every tap, with no delay.
                    AssistChip(
                        onClick = {
                            progress.setMastery("vocab_${card.word.key}", 2)
                            cardIndex.intValue++
                            revealMeaning.value = false
                            revision.intValue++
                            scope.launch { flashcardListState.animateScrollToItem(0) }
                        },
                        label = { Text("Выучил слово") },
                        enabled = progress.mastery("vocab_${card.word.key}") < 2
                    )
                }
            }
        }
    }
}

/*
 * Shows a review card for one phrase: the user types a Spanish translation of the Russian prompt,
 * reveals the sample answer along with an automatic check of the draft, then grades themselves.
 * The draft, revealed and checked flags live in state holders passed in, so the caller owns them
 * and decides when they reset. A self-grade is written to LessonProgress, and revision is
 * incremented so that composables reading it recompose.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The reveal and check flags are set together by one click and never cleared here, so once shown
 * they stay shown until the caller resets them.
 */
internal class KnowledgeReviewContent(
    private val phrase: LivingPhrase,
    private val reviewDraft: MutableState<String>,
    private val reviewRevealed: MutableState<Boolean>,
    private val reviewChecked: MutableState<Boolean>,
    private val progress: LessonProgress,
    private val revision: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(phrase.pattern, style = MaterialTheme.typography.titleMedium)
            Text("Переведи: ${phrase.promptRu}")
            // The field stays editable after the reveal, so the check below is recomputed against
            // each later edit.
            OutlinedTextField(
                value = reviewDraft.value,
                onValueChange = { reviewDraft.value = it },
                label = { Text("Твой перевод на испанский") },
                modifier = Modifier.fillMaxWidth()
            )
            // Revealing the sample answer also shows the automatic check of the draft
            Button(
                onClick = {
                    reviewRevealed.value = true
                    reviewChecked.value = true
                },
                enabled = !reviewRevealed.value && reviewDraft.value.isNotBlank()
            ) { Text("Показать образец") }
            if (reviewChecked.value) {
                // The check runs on every recomposition with the current draft, so no result is
                // stored.
                val feedback = checkPhraseDraft(reviewDraft.value, phrase.sampleAnswer)
                Text(feedback.headline, style = MaterialTheme.typography.titleSmall)
                Text(feedback.explanation)
            }
            if (reviewRevealed.value) {
                Text("Образец: ${phrase.sampleAnswer}", color = MaterialTheme.colorScheme.primary)
                Text(
                    "Оцени самостоятельно: смысл и грамматика совпали? Другие правильные варианты возможны.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Self-assessment: record the review result and bump the revision to refresh the screen
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A false result marks the phrase as not recalled; the revision increment is
                    // what tells readers of revision to refresh.
                    OutlinedButton(onClick = {
                        progress.recordReview(phrase.id, false)
                        revision.intValue++
                    }) { Text("Не вспомнил") }
                    // Same as the button before it, but records a successful recall.
                    Button(onClick = {
                        progress.recordReview(phrase.id, true)
                        revision.intValue++
                    }) { Text("Вспомнил") }
                }
            }
        }
    }
}

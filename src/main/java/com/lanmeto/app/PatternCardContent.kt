/*
 * Renders one shared-pattern card inside a column: a summary that is always shown, and details
 * shown only while this card is expanded. The caller owns the expanded key and the revision
 * counter, and this card writes to both. The details hold the explanation, a link to course
 * examples, an everyday example, a mastery status stored in the given progress, and a practice
 * field whose draft is compared with the pattern's expected phrase.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PatternCardContent(
    pattern: SharedPattern,
    courseReferences: List<CourseExample>,
    key: String,
    onOpenExamples: (CourseExampleRequest) -> Unit,
    progress: LessonProgress,
    expanded: MutableState<String?>,
    revision: MutableIntState
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(pattern.title, style = MaterialTheme.typography.titleMedium)
        Text(pattern.meaning, style = MaterialTheme.typography.bodyMedium)
        // Songs are counted by distinct songId and lines by list size, so references from songs A,
        // A and B show 2 songs and 3 lines.
        Text(
            "${courseReferences.map { it.songId }.distinct().size} песен · ${courseReferences.size} строк по всему курсу",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
        // One nullable state is shared by the caller, so only the card whose key matches shows
        // details, and null collapses every card.
        if (expanded.value == key) {
            HorizontalDivider()
            Text(pattern.explanation)
            TextButton(onClick = { onOpenExamples(CourseExampleRequest(pattern.title, "pattern", pattern.id)) }) {
                Text("Примеры из курса")
            }
            Text("В повседневной жизни", style = MaterialTheme.typography.titleSmall)
            Text(pattern.everydayEs, style = MaterialTheme.typography.bodyLarge)
            Text(pattern.everydayRu, style = MaterialTheme.typography.bodyMedium)
            // Progress is stored under the pattern id with a "shared_" prefix, and both buttons
            // below write to that same key.
            val masteryKey = "shared_${pattern.id}"
            val level = progress.mastery(masteryKey)
            // Any level other than 1 or 2, such as 0 or an unexpected value, shows the not-studied
            // status.
            val status = when (level) {
                1 -> "Изучаю"
                2 -> "Освоено"
                else -> "Не изучено"
            }
            Text("Статус: $status")
            // Each button is disabled while the level already equals the value it would set.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Bumping the revision makes the status above recompose
                OutlinedButton(
                    onClick = {
                        progress.setMastery(masteryKey, 1)
                        revision.intValue++
                    },
                    enabled = level != 1
                ) {
                    Text("Изучаю")
                }
                OutlinedButton(
                    onClick = {
                        progress.setMastery(masteryKey, 2)
                        revision.intValue++
                    },
                    enabled = level != 2
                ) {
                    Text("Освоено")
                }
            }
            Text("Попробуй: ${pattern.promptRu}")
            // This state is keyed on pattern.id and lives inside the expanded branch, so it resets
            // when the pattern changes or the card collapses.
            var draft by remember(pattern.id) { mutableStateOf("") }
            var revealed by remember(pattern.id) { mutableStateOf(false) }
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    revealed = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Твоя фраза") }
            )
            // Whitespace-only drafts count as blank and cannot be checked.
            Button(onClick = { revealed = true }, enabled = !draft.isBlank()) {
                Text("Проверить")
            }
            if (revealed) {
                // Feedback is recomputed from the current draft on every recomposition while
                // revealed stays true.
                val feedback = checkPhraseDraft(draft, pattern.expected)
                Text(feedback.headline, style = MaterialTheme.typography.titleSmall)
                Text(feedback.explanation)
                Text("Образец: ${pattern.expected}", color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

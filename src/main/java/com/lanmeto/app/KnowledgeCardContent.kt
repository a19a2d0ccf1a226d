/*
 * Renders one error-topic card: its title with the error count from progress, an explanation, a
 * prompt to translate topic.ru, an optional draft field and a compare step. Editing the draft
 * clears reveal, so feedback from checkPhraseDraft and the sample topic.es show only after the
 * compare button or once finished is true. While unfinished, two buttons pass progress, topic,
 * finished and revision to separate callbacks.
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

internal class KnowledgeCardContent(
    private val topic: ErrorTopic,
    private val progress: LessonProgress,
    private val answer: MutableState<String>,
    private val reveal: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${topic.title} · ошибок: ${progress.errorCount(topic.id)}", style = MaterialTheme.typography.titleMedium)
            Text(topic.explanation)
            Text("Переведи: ${topic.ru}")
            // Any edit resets reveal, so feedback for an older draft is hidden until it is
            // compared again.
            OutlinedTextField(answer.value, { answer.value = it; reveal.value = false }, modifier = Modifier.fillMaxWidth(), enabled = !finished.value, label = { Text("Твоя фраза (необязательно)") })
            // Blank drafts cannot be compared; a whitespace-only draft such as "  " keeps this
            // button disabled.
            Button(onClick = { reveal.value = true }, enabled = answer.value.isNotBlank() && !finished.value) { Text("Сравнить с образцом") }
            // Finished cards keep showing feedback even without a reveal, including for an empty
            // draft.
            if (reveal.value || finished.value) {
                // Recomputed on each recomposition from the current draft, not cached.
                val feedback = checkPhraseDraft(answer.value, topic.es)
                Text(feedback.headline)
                Text(feedback.explanation)
                Text("Образец: ${topic.es}", color = MaterialTheme.colorScheme.primary)
                if (!finished.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = RecordErrorTopicAndFinish(progress, topic, finished, revision)) { Text("Повторить") }
                    Button(onClick = ResolveErrorTopicAndFinish(progress, topic, finished, revision)) { Text("Сильная память") }
                }
            }
        }
    }
}

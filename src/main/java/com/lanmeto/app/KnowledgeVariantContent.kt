/*
 * Renders one practice task for a shared pattern: the learner types a translation, checks it, sees
 * feedback and the model answer, then grades themselves. All four state holders come from the
 * caller, so draft, checked, submitted and revision live outside this function. A self-grade
 * writes the result to LessonProgress, advances the stored variant, locks the form and increments
 * revision.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun KnowledgeVariantContent(
    pattern: SharedPattern,
    progress: LessonProgress,
    key: String,
    variants: List<PracticeVariant>,
    variant: PracticeVariant,
    draftState: MutableState<String>,
    checkedState: MutableState<Boolean>,
    submittedState: MutableState<Boolean>,
    revisionState: MutableIntState
) {
    // Delegating to the passed-in holders means every assignment below writes straight into the
    // caller's state.
    var draft by draftState
    var checked by checkedState
    var submitted by submittedState
    var revision by revisionState
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(pattern.title, style = MaterialTheme.typography.titleMedium)
        // The stored counter wraps to a 1-based position; for example, a counter of 5 with 3
        // variants shows "Задание 3 из 3".
        Text("Задание ${progress.practiceVariant(key) % variants.size + 1} из ${variants.size}")
        Text("Переведи: ${variant.ru}")
        // The song line is only revealed once the answer has been checked.
        if (checked || submitted) Text("Строка из песни: ${variant.lyric}")
        Text("Песня: ${variant.song}", style = MaterialTheme.typography.labelSmall)
        // Any edit clears checked, which hides the feedback until the learner presses check again.
        // The field locks once the answer is submitted.
        OutlinedTextField(
            draft,
            { draft = it; checked = false },
            label = { Text("Твой перевод") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitted
        )
        Button(onClick = { checked = true }, enabled = draft.isNotBlank() && !submitted) { Text("Проверить") }
        if (checked || submitted) {
            // Feedback is recomputed from the current draft on every recomposition, so it always
            // matches the visible text.
            val feedback = checkPhraseDraft(draft, variant.es)
            Text(feedback.headline)
            Text(feedback.explanation)
            Text("Образец: ${variant.es}", color = MaterialTheme.colorScheme.primary)
            if (!submitted) {
                // The child grades the answer: the automatic check cannot judge every valid phrasing.
                Text("Оцени ответ самостоятельно: другие грамматически верные варианты допустимы.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The answer and the error topics found by comparing the draft with the model
                    // answer are recorded before the variant advances. Then submitted locks the
                    // form and revision is incremented.
                    OutlinedButton(onClick = {
                        progress.recordSharedAnswer(key, false)
                        progress.recordErrorTopics(detectErrorTopics(draft, variant.es))
                        progress.nextPracticeVariant(key, variants.size)
                        submitted = true
                        revision++
                    }) { Text("Нужно повторить") }
                    // A self-graded correct answer records success and advances without collecting
                    // error topics.
                    Button(onClick = {
                        progress.recordSharedAnswer(key, true)
                        progress.nextPracticeVariant(key, variants.size)
                        submitted = true
                        revision++
                    }) { Text("Я ответил верно") }
                }
            } else {
                // Once submitted, the field and both grading buttons are gone or disabled, so one
                // answer is recorded per task.
                Text("Ответ записан. Вернись к следующему повторению.")
            }
        }
    }
}

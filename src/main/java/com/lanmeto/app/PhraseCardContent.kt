/*
 * Renders one phrase card into a column. The pattern, situation, source sentence and its
 * translation always show, and the details appear only when the shared expanded id equals this
 * phrase's id. The details let the learner type a translation, check it against the sample answer,
 * toggle the sample, open the lesson examples for the construction and set a mastery level. Drafts
 * and flags live in state holders passed in by the caller, so this class keeps no state of its
 * own. Mastery goes to LessonProgress and is followed by a revision bump.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Every field is a reference supplied by the caller. Writes to the MutableState fields therefore
 * change state owned outside this card.
 */
internal class PhraseCardContent(
    private val phrase: LivingPhrase,
    private val index: CourseIndex,
    private val onOpenExamples: (CourseExampleRequest) -> Unit,
    private val progress: LessonProgress,
    private val expanded: MutableState<String?>,
    private val phraseDraft: MutableState<String>,
    private val phraseChecked: MutableState<Boolean>,
    private val phraseAnswerVisible: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                phrase.pattern,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                phrase.situation,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                phrase.source,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                phrase.sourceRu,
                style = MaterialTheme.typography.bodySmall,
            )
            // expanded holds a single id, so at most one card sharing that holder shows details,
            // and null collapses every card.
            if (expanded.value == phrase.id) {
                HorizontalDivider()
                Text("Как работает конструкция", style = MaterialTheme.typography.titleSmall)
                Text(phrase.explanation)
                Text("В повседневной жизни", style = MaterialTheme.typography.titleSmall)
                phrase.examples.forEach { (es, ru) ->
                    Text(es, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        ru,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text("Попробуй самостоятельно", style = MaterialTheme.typography.titleSmall)
                Text("Переведи: ${phrase.promptRu}")
                OutlinedTextField(
                    phraseDraft.value,
                    { phraseDraft.value = it
                        phraseChecked.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Перевод") }
                )
                Button(
                    { phraseChecked.value = true
                        phraseAnswerVisible.value = false
                    },
                    enabled = phraseDraft.value.isNotBlank()
                ) { Text("Проверить") }
                if (phraseChecked.value) {
                    // Feedback is recomputed from the current draft on each recomposition. Because
                    // editing clears the checked flag, the feedback always matches the draft that
                    // was checked.
                    val feedback = checkPhraseDraft(phraseDraft.value, phrase.sampleAnswer)
                    Text(feedback.headline, style = MaterialTheme.typography.titleSmall)
                    Text(feedback.explanation)
                }
                TextButton({ phraseAnswerVisible.value = !phraseAnswerVisible.value }) {
                    Text(if (phraseAnswerVisible.value) "Скрыть образец" else "Показать образец")
                }
                if (phraseAnswerVisible.value) {
                    Text(phrase.sampleAnswer, color = MaterialTheme.colorScheme.primary)
                    Text(
                        "Система сравнивает с образцом и подсказывает различия, но не оценивает все допустимые варианты.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The reference list is used only for its size in the button label. An empty list
                // falls back to the label without a count.
                val references = index.livingReferences(phrase.id, phrase.source)
                // The request carries the pattern, the "living" kind tag, the phrase id and its
                // source sentence.
                TextButton({ onOpenExamples(CourseExampleRequest(phrase.pattern, "living", phrase.id, phrase.source)) }) {
                    Text(
                        if (references.isEmpty()) "Все примеры этой конструкции в уроках"
                        else "Все ${references.size} примеров в уроках"
                    )
                }
                // The mastery level is read on every composition, so the disabled button follows
                // the stored value.
                val level = progress.mastery(phrase.id)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Button i writes level i + 1, so "Изучаю" sets 1 and "Освоено" sets 2. With a
                    // stored level of 2, only "Изучаю" stays enabled.
                    listOf("Изучаю", "Освоено").forEachIndexed { i, label ->
                        TextButton(
                            { progress.setMastery(phrase.id, i + 1)
                                // Incrementing revision changes a state value, so composables that
                                // read it are invalidated and can show the new level.
                                revision.intValue++ },
                            enabled = level != i + 1
                        ) {
                            Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

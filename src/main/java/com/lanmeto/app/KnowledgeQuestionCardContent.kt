/*
 * Renders one exam question as a card: its title, prompt, one radio row per option and, after
 * submission, a verdict with the explanation. Picking an option writes its index into the shared
 * answers map under the question id. The radio marks follow the separately passed selectedAnswer,
 * not the map itself. The shared submitted flag disables every input and reveals the result block.
 */
package com.lanmeto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class KnowledgeQuestionCardContent(
    private val question: GrammarExamQuestion,
    private val selectedAnswer: Int?,
    private val submitted: MutableState<Boolean>,
    private val answers: SnapshotStateMap<String, Int>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = question.title, style = MaterialTheme.typography.titleMedium)
            Text(text = question.prompt)

            // Both the row and its radio button write the same map entry, so tapping anywhere on
            // the row selects the option; remember keyed on question and index keeps each handler
            // stable across recompositions.
            question.options.forEachIndexed { index, option ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !submitted.value,
                                onClick = remember(question, index) { { answers[question.id] = index } }
                            ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedAnswer == index,
                        onClick = remember(question, index) {
                            {
                                // Answers are locked once the exam has been submitted
                                if (!submitted.value) {
                                    answers[question.id] = index
                                }
                            }
                        },
                        enabled = !submitted.value
                    )
                    // Weight 1f gives the option text the width left beside the radio button, so
                    // long options wrap rather than push it aside.
                    Text(text = option, modifier = Modifier.weight(1f))
                }
            }

            if (submitted.value) {
                // An unanswered question has a null selectedAnswer, which never equals
                // correctIndex, so it counts as an error; with correctIndex 2 the message names
                // options[2].
                val isCorrect = selectedAnswer == question.correctIndex
                Text(
                    text = if (isCorrect) {
                        "Верно"
                    } else {
                        "Ошибка · правильный ответ: ${question.options[question.correctIndex]}"
                    },
                    color = if (isCorrect) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                )
                // The explanation appears whether the answer was right or wrong.
                Text(text = question.explanation)
            }
        }
    }
}

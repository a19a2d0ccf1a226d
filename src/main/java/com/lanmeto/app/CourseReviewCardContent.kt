/*
 * Renders one review card: a prompt built from the card, its word and its example line, then an
 * answer field and a reveal button. Once the answer is revealed, it shows the expected answer and
 * two self-grading buttons. The draft and reveal flag belong to the caller and change only through
 * the callbacks, and typing a new draft hides the answer again. Grading records the result through
 * progress.unified.answer and then bumps both caller-owned counters.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card body drawn in the caller's column; draft and revealed are the caller's values, changed
 * through the two callbacks, and the two counters are state owned by the caller.
 */
@Composable
internal fun ColumnScope.ReviewCardBody(
    card: ReviewCard,
    word: CourseLexeme?,
    example: CourseExample?,
    draft: String,
    onDraftChange: (String) -> Unit,
    revealed: Boolean,
    onRevealedChange: (Boolean) -> Unit,
    expected: String?,
    onOpenLine: (Int, Int) -> Unit,
    index: CourseIndex,
    progress: LessonProgress,
    sessionAnswers: MutableIntState,
    revision: MutableIntState,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only "word" and "grammar" get a context label; any other kind value falls back to the
        // generic task label.
        val kind = if (card.kind == "word") {
            "Слово в контексте"
        } else if (card.kind == "grammar") {
            "Грамматика в контексте"
        } else {
            "Задание"
        }
        Text(kind, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        // The title is the lexeme's meaning when a word is given, otherwise the card's own title.
        Text(
            text = if (word != null) {
                word.word.meaning
            } else {
                card.title
            },
            style = MaterialTheme.typography.titleLarge,
        )
        if (example != null) {
            Text(text = example.songTitle, style = MaterialTheme.typography.labelMedium)
        }
        if (word != null && example != null) {
            // Matches the example by song id and line index; songIndex is used directly as a list
            // index, so it must be within index.songs. If nothing matches, the line is shown
            // unmasked.
            val occurrence = word.occurrences.firstOrNull {
                index.songs[it.songIndex].id == example.songId && it.lineIndex == example.lineIndex
            }
            // Blank out every form of the word that occurs in this line, longest forms first.
            var masked = example.line.es
            // Each form is matched case-insensitively and only when no letter touches either side.
            // Longest first keeps multiword forms whole: with forms "de nuevo" and "nuevo",
            // replacing "nuevo" first would turn "de nuevo" into "de _____" and leave "de"
            // visible.
            occurrence?.forms.orEmpty().sortedByDescending { it.length }.forEach { form ->
                masked = masked.replace(Regex("""(?iu)(?<!\p{L})${Regex.escape(form)}(?!\p{L})"""), "_____")
            }
            Text(text = masked, style = MaterialTheme.typography.titleMedium)
            Text(example.line.ru)
            Text("Вспомни слово или выражение в подходящей форме.")
        } else {
            // The prompt falls back from the exercise text to the example's translation and then
            // to a generic instruction.
            val ru = if (card.exercise != null) {
                card.exercise.ru
            } else {
                if (example != null) {
                    example.line.ru
                } else {
                    "Вспомни правило и составь пример."
                }
            }
            Text(text = ru, style = MaterialTheme.typography.titleMedium)
            Text("Восстанови знакомую фразу по-испански.")
        }
        // Any edit clears the reveal, so an answer changed after checking must be checked again.
        OutlinedTextField(
            value = draft,
            onValueChange = { 
                onDraftChange(it)
                onRevealedChange(false)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Твой ответ") },
        )
        Button(
            onClick = {
                onRevealedChange(true)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Проверить понимание")
        }
        if (revealed) {
            // Word cards show the lexeme's display label as their answer.
            if (word != null) {
                Text(
                    text = word.word.displayLabel,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            if (expected != null) {
                Text(text = expected, color = MaterialTheme.colorScheme.primary)
            }
            // The phrase check runs only for cards without a lexeme, with a non-blank draft and a
            // known expected answer.
            if (!(draft.isBlank() || expected == null) && word == null) {
                Text(checkPhraseDraft(draft, expected).explanation)
            }
            // This uses the same fallback order as the prompt; with neither an exercise nor an
            // example, an empty Text is still emitted.
            val explanation = if (card.exercise != null) {
                card.exercise.explanation
            } else {
                if (example != null) {
                    example.line.explanation
                } else {
                    ""
                }
            }
            Text(explanation)
            Text(
                "Оцени, удалось ли вспомнить без подсказки. Другой правильный вариант фразы допустим.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both grading buttons differ only in the recalled flag. The example shown is
                // passed along so the result is tied to this context, and both counters rise by
                // one per grade.
                OutlinedButton(
                    onClick = {
                        progress.unified.answer(card.key, false, example)
                        sessionAnswers.intValue = sessionAnswers.intValue + 1
                        revision.intValue = revision.intValue + 1
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Не вспомнил")
                }
                Button(
                    onClick = {
                        progress.unified.answer(card.key, true, example)
                        sessionAnswers.intValue = sessionAnswers.intValue + 1
                        revision.intValue = revision.intValue + 1
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Вспомнил")
                }
            }
        }
        if (example != null) {
            // Passes the example's song and line indices to the caller, which handles the
            // navigation.
            TextButton(
                onClick = { onOpenLine(example.songIndex, example.lineIndex) },
            ) {
                Text("Открыть строку в приложении")
            }
        }
        // Counts distinct songs across all the card's examples, not just the one shown; the note
        // appears only when there are at least two.
        val songIds = card.examples.map { it.songId }.distinct()
        if (songIds.size > 1) {
            Text(
                "При следующем повторении будет выбран контекст из другой песни.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

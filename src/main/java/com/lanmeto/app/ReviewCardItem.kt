/*
 * Renders one review card in a lazy list. It reads the card's unified progress record, picks a
 * review example and keeps the typed draft and reveal flag as saveable state. It then passes all
 * of it to ReviewCardBody inside a full-width Card. The example, draft and reveal flag are keyed
 * on the card key plus the record's attempt count, so a new attempt resets them.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ReviewCardItem(
    progress: LessonProgress,
    current: ReviewCard,
    index: CourseIndex,
    onOpenLine: (Int, Int) -> Unit,
    sessionAnswers: MutableIntState,
    revision: MutableIntState
) {
    val itemRecord = progress.unified.record(current.key)
    val reviewExample =
        remember(current.key, itemRecord.attempts) { nextReviewExample(current.examples, itemRecord) }
    // The card's own exercise answer wins; otherwise the chosen example line's es text is used, or
    // null when neither exists.
    val expected = current.exercise?.es ?: reviewExample?.line?.es
    var draft: String by rememberSaveable(
        current.key,
        itemRecord.attempts
    ) { mutableStateOf("") }
    var revealed: Boolean by rememberSaveable(
        current.key,
        itemRecord.attempts
    ) { mutableStateOf(false) }
    // Only word cards get a lexeme, looked up by stripping the vocab_ prefix from the key.
    val ownedLexeme = if (current.kind == "word")
        index.lexeme(current.key.removePrefix("vocab_"))
    else null
    Card(modifier = Modifier.fillMaxWidth()) {
        ReviewCardBody(
            card = current,
            word = ownedLexeme,
            example = reviewExample,
            draft = draft,
            onDraftChange = { draft = it },
            revealed = revealed,
            onRevealedChange = { revealed = it },
            expected = expected,
            onOpenLine = onOpenLine,
            index = index,
            progress = progress,
            sessionAnswers = sessionAnswers,
            revision = revision
        )
    }
}

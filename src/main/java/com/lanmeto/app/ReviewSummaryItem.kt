/*
 * Shows a caught-up message and, if any card with mastery above zero is due after now, formats the
 * earliest such due time in the default locale's date-time format.
 */
package com.lanmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import java.text.DateFormat
import java.util.Date

@Composable
internal fun LazyItemScope.ReviewSummaryItem(
    cards: List<ReviewCard>,
    progress: LessonProgress,
    nowState: MutableLongState
) {
    Text("На сейчас всё повторено.", style = MaterialTheme.typography.titleLarge)
    Text(
        "Отмечай слова и правила как изучаемые или выполняй задания. Они появятся здесь, когда придёт время повторения."
    )
    // Each card maps to its unified record by key.
    val records = cards.map { card -> progress.unified.record(card.key) }
    // Records already being learned whose next review lies in the future
    val dueRecords = records.filter { record ->
        record.mastery > 0 && record.dueMs > nowState.longValue
    }
    // Null when no learned record lies ahead, which hides the line below.
    val upcomingDue = dueRecords.minOfOrNull { record -> record.dueMs }
    if (upcomingDue != null) {
        Text(
            "Ближайшее повторение: ${
                DateFormat.getDateTimeInstance().format(Date(upcomingDue))
            }"
        )
    }
}

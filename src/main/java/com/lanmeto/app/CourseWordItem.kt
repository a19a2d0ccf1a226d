/*
 * Renders one course word as a row showing its label, an optional core tag, a meaning clipped to
 * two lines, course-wide exposure counts and a trailing mastery glyph. The word's own key drives
 * the core check and the courseIndex lookup, while the separate key parameter is used only for the
 * progress query. The ColumnScope receiver means callers must place it inside a Column.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CourseWordItem(
    progress: LessonProgress,
    key: String,
    word: CourseWord,
    coreKeys: Set<String>,
    courseIndex: CourseIndex
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width left beside the trailing glyph, so long text
        // wraps instead of pushing the glyph off the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                word.displayLabel,
                style = MaterialTheme.typography.titleMedium,
            )
            // Membership is tested with word.key, not the key parameter.
            if (word.key in coreKeys) {
                Text(
                    "Учебное ядро",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Text(
                word.meaning,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2
            )
            // When the lexeme lookup returns null, both counts show 0 and the line stays visible.
            val exposure = courseIndex.lexeme(word.key)?.exposure()
            Text(
                "По всему курсу: ${exposure?.songCount ?: 0} песен · ${exposure?.distinctContexts ?: 0} контекстов",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // Check mark for mastery level 2, chevron otherwise
        Text(
            if (progress.mastery(key) == 2) "✓" else "›",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

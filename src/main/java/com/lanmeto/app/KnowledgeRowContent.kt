/*
 * Draws one row of a song's lines as a padded column. The numbered Spanish text always shows. Only
 * when the caller-owned expanded value equals this row's key does it add a divider, the Russian
 * text, an explanation or placeholder, and a button that opens the line in the song.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row data is fixed per instance, but expanded is shared mutable state read during composition, so
 * changing it recomposes this row.
 */
internal class KnowledgeRowContent(
    private val lineIndex: Int,
    private val spanish: String,
    private val key: String,
    private val russian: String,
    private val explanation: String,
    private val onOpenSongLine: (Int, Int) -> Unit,
    private val songIndex: Int,
    private val expanded: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // lineIndex is zero-based, so the shown number adds one: index 0 appears as "1."
            // followed by the Spanish text.
            Text(
                "${lineIndex + 1}. $spanish",
                style = MaterialTheme.typography.titleMedium,
            )
            // Details are shown only for the currently expanded row.
            if (expanded.value == key) {
                HorizontalDivider()
                Text(russian)
                // A blank explanation, including one of only whitespace, is replaced by a fixed
                // Russian placeholder instead of an empty line.
                Text(
                    if (explanation.isBlank()) {
                        "Для этой строки подробный грамматический разбор ещё готовится."
                    } else {
                        explanation
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = remember(
                        onOpenSongLine,
                        songIndex,
                        lineIndex,
                    ) {
                        { onOpenSongLine(songIndex, lineIndex) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Открыть строку в песне")
                }
            }
        }
    }

}

/*
 * Draws one lesson's progress card for the song chosen by selectedSong: a title, a done count with
 * percent, a progress bar, a checklist of lesson stages and a closing hint. Each stage's done flag
 * is read from and written to progress under a key built by stageKey from courseSongs, the stage
 * key and the selected song index. Every toggle also increments revision, the only Compose state
 * written here, so readers of revision recompose and re-read the flags. completed and percent
 * arrive precomputed and change only when the caller passes new values.
 */
package com.lanmeto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The stage checklist of the selected song, in a card. */
@Composable
internal fun LessonProgressStages(
    songs: List<String>,
    completed: Int,
    selectedSong: MutableIntState,
    percent: Int,
    progress: LessonProgress,
    courseSongs: List<Song>,
    revision: MutableIntState,
) {
    Card(Modifier.fillMaxWidth()) {
        with(LessonProgressCardContent(songs, completed, selectedSong, percent, progress, courseSongs, revision)) { Content() }
    }
}

/**
 * Holds the values for one render; selectedSong must be a valid index into songs, and the same
 * index is passed to stageKey.
 */
internal class LessonProgressCardContent(
    private val songs: List<String>,
    private val completed: Int,
    private val selectedSong: MutableIntState,
    private val percent: Int,
    private val progress: LessonProgress,
    private val courseSongs: List<Song>,
    private val revision: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title indexes songs with selectedSong, so an index outside songs throws
                // here.
                Text(
                    "План урока · ${songs[selectedSong.intValue]}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "$completed из 6 выполнено",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "$percent%",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // The fraction uses a fixed total of 6, so 3 completed stages fill half the bar.
                LinearProgressIndicator(
                    progress = { completed / 6f },
                    modifier = Modifier.fillMaxWidth(),
                )
                lessonStages.forEachIndexed { index, (key, title) ->
                    val checked = progress.done(stageKey(courseSongs, key, selectedSong.intValue))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Writes the opposite of the composed flag, keyed by the song
                                // selected at click time.
                                progress.setDone(
                                    stageKey(courseSongs, key, selectedSong.intValue),
                                    !checked,
                                )
                                // Incrementing revision is what lets readers of revision recompose
                                // after progress changes.
                                revision.intValue = revision.intValue + 1
                            }
                            .padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox writes the value it reports instead of toggling, which
                        // gives the same result as a row click.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = {
                                progress.setDone(stageKey(courseSongs, key, selectedSong.intValue), it)
                                revision.intValue = revision.intValue + 1
                            },
                        )
                        Column(Modifier.weight(1f)) {
                            Text(title, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Шаг ${index + 1} из 6",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Dividers go only between rows, so none follows the last stage.
                    if (index < lessonStages.lastIndex) HorizontalDivider()
                }
                // The hint says that steps are marked by hand and that a mark can be changed
                // later.
                Text(
                    "Шаги отмечаются вручную. Можно вернуться и изменить отметку.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
    }
}

package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LessonProgressScreenItem4(
    item: LazyItemScope,
    songs: List<String>,
    completed: Int,
    selectedSong: MutableIntState,
    percent: Int,
    progress: LessonProgress,
    courseSongs: List<Song>,
    revision: MutableIntState,
) {
    Card(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(20.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                coursePlanSongTitle(courseSongs.getOrNull(selectedSong.intValue)?.title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // Null when the selected index has no matching entry in courseSongs, for example when
            // that list is shorter than songs.
            val selectedSongId = courseSongs.getOrNull(selectedSong.intValue)?.id
            // The debug counters belong to one song only, so they are shown just when it matches
            // the selection.
            val registeredForSelectedSong = selectedSongId == progress.debugSongId
            Text(
                "Уроков: ${courseSongs.count { it.id == selectedSongId }}" +
                    if (registeredForSelectedSong)
                        " · освоение такта: ${progress.debugCombo} · всего освоено: ${progress.debugLenta}"
                    else
                        "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // The button is disabled while selectedSongId is null, so the 0 fallback only
            // satisfies the Long type and is never sent on a click.
            Button(
                onClick = {
                    LessonProgressStore.resetSong((selectedSongId ?: 0).toLong())
                    revision.intValue++
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = selectedSongId != null,
                contentPadding = PaddingValues(vertical = 12.dp),
            ) { Text("Сбросить прогресс песни") }
            Text(courseBarProgressSummary(songs, completed), style = MaterialTheme.typography.bodyMedium)
            // percent is on a 0..100 scale and the indicator takes 0..1, so 45 becomes 0.45.
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("Прогресс курса: $percent%", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

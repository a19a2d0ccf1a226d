package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The course summary: the steps done across all songs. */
@Composable
internal fun LessonProgressSummary(
    songs: List<String>,
    completed: Int,
) {
    // The course's share of steps on a 0..100 scale; integer division truncates.
    val percent = completed * 100 / (songs.size * lessonStages.size)
    Card(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(20.dp),
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(courseBarProgressSummary(songs, completed), style = MaterialTheme.typography.bodyMedium)
            // percent is on a 0..100 scale and the indicator takes 0..1, so 45 becomes 0.45.
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("Прогресс курса: $percent%", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

internal fun courseBarProgressSummary(songs: List<String>, completed: Int) = "Выполнено $completed из ${songs.size * lessonStages.size} шагов"

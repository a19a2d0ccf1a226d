package com.lanmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LessonProgressScreen(
    progress: LessonProgress,
    courseSongs: List<Song>,
    onOpenPlayer: (Int) -> Unit,
    onOpenKnowledge: () -> Unit,
    onOpenPractice: () -> Unit,
    courseIndex: CourseIndex? = null,
    exercises: List<Exercise> = emptyList()
) {
    // Bumped by the stages item's callback so the completion counts are recomputed.
    val revision = remember { mutableIntStateOf(0) }
    // With no songs there is no plan to show.
    if (courseSongs.isEmpty()) return

    // Read so the screen recomposes when a stage is marked as done
    revision.intValue
    // The song index survives configuration changes. A song removed since it was saved brings it
    // back within courseSongs, because stageKey indexes with it.
    val selectedSong = rememberSaveable { mutableIntStateOf(0) }
    selectedSong.intValue = selectedSong.intValue.coerceIn(0, courseSongs.lastIndex)
    val songTitles = courseSongs.map { it.title }
    val completedCount = lessonStages.count { progress.done(stageKey(courseSongs, it.first, selectedSong.intValue)) }
    val totalCompleted = songTitles.indices.sumOf { songIndex ->
        lessonStages.count { progress.done(stageKey(courseSongs, it.first, songIndex)) }
    }
    // Integer division truncates, so 2 of 3 stages gives 66, not 67. lessonStages must not be
    // empty.
    val percent = completedCount * 100 / lessonStages.size


    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { LessonProgressHeader(songTitles) }
        item { LessonProgressSummary(songTitles, totalCompleted) }
        item { LessonProgressSongs(songTitles, selectedSong) }
        item { LessonProgressStages(songTitles, completedCount, selectedSong, percent, progress, courseSongs, revision) }
        item { LessonProgressActions(onOpenPlayer, selectedSong, onOpenKnowledge, onOpenPractice) }
        item { LessonProgressExercises(progress, courseIndex, exercises) }
    }
}

// Keys are per song id, so song id 7 with stage "intro" gives "stage_7_intro". The index must be
// within courseSongs.
internal fun stageKey(courseSongs: List<Song>, key: String, index: Int) = "stage_${courseSongs[index].id}_$key"

@Composable
internal fun LessonProgressHeader(songTitles: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Прогресс уроков", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "${russianCount(songTitles.size, "песня", "песни", "песен")} · ${lessonStages.size} шагов в каждой",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** The course's exercises with their status; the topics they train come from courseIndex. */
@Composable
internal fun LessonProgressExercises(progress: LessonProgress, courseIndex: CourseIndex?, exercises: List<Exercise>) {
    if (exercises.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Упражнения", style = MaterialTheme.typography.titleLarge)
        Text(
            "Освоено ${exercises.count { progress.exerciseStatus(it.id) == 2 }} из ${exercises.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        exercises.forEach { exercise ->
            val status = when (progress.exerciseStatus(exercise.id)) { 1 -> "Изучается"; 2 -> "Освоено"; else -> "Ещё не изучено" }
            val topics = exercise.grammarRefs.mapNotNull { courseIndex?.topicTitles?.get(it) }
            Text("${exercise.ru} · $status", style = MaterialTheme.typography.bodyMedium)
            if (topics.isNotEmpty()) Text(topics.joinToString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

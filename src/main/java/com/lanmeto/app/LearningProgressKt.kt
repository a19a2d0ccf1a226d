package com.lanmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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
    var revision by remember { mutableIntStateOf(0) }
    // Keys are per song id, so song id 7 with stage "intro" gives "stage_7_intro". The index must
    // be within courseSongs.
    fun stageKey(key: String, index: Int) = "stage_${courseSongs[index].id}_$key"

    // Read so the screen recomposes when a stage is marked as done
    revision
    // The song index survives configuration changes. It must stay below courseSongs.size because
    // stageKey indexes with it.
    var selectedSong by rememberSaveable { mutableIntStateOf(0) }
    val songTitles = courseSongs.map { it.title }
    val completedCount = lessonStages.count { progress.done(stageKey(it.first, selectedSong)) }
    val totalCompleted = songTitles.indices.sumOf { songIndex ->
        lessonStages.count { progress.done(stageKey(it.first, songIndex)) }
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
        item { LessonProgressSongs(songTitles, selectedSong) { selectedSong = it } }
        item { LessonProgressStages(songTitles, completedCount, selectedSong, percent, progress, courseSongs) { revision++ } }
        item { LessonProgressActions(onOpenPlayer, selectedSong, onOpenKnowledge, onOpenPractice) }
        item { LessonProgressExercises(progress, courseIndex, exercises) }
    }
}

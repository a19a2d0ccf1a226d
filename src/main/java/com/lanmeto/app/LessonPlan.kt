/*
 * Builds a lesson-plan entry point for one song: an outlined button that calls onOpen and then
 * shows a scrollable dialog summarising four study stages, the song's focus grammar topics and its
 * practice tasks grouped by goal. lessonPlanTopics supplies the topics from a fixed per-song
 * table, checked against the course index and the song's lines. Each button inside the dialog
 * closes it before reporting the chosen stage, rule or goal through its callback, so navigation is
 * left to the caller. The open flag is saved per song id, so it survives recreation and starts
 * closed when another song is passed in.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared by all action buttons here so the plan button, stage buttons and goal buttons match.
 */
val courseActionShape = RoundedCornerShape(16.dp)

/**
 * Returns the song's focus topics in table order, keeping a topic only if the index has a title
 * for it and at least one line lists it in grammarRefs; e.g. "lo-que-fue" gives contrast-past and
 * indefinido, but only contrast-past if no line references indefinido. Unlisted song ids give an
 * empty list.
 */
fun lessonPlanTopics(song: Song, index: CourseIndex): List<String> {
    val focus = when (song.id) {
        "vuelvo-a-caer" -> listOf("periphrasis", "reflexive")
        "la-voz-en-la-oscuridad", "oro-y-sal" -> listOf("imperative", "pronoun-placement")
        "urok-4cf3a091-1c2b-4942-b286-2da61c4e21f7" ->
            listOf("subjunctive", "quedar-past-subjunctive", "quedar-conditional")
        "urok-e3e440f7" -> listOf("present", "aqui-estar-acuerdo")
        "lo-que-fue" -> listOf("contrast-past", "indefinido")
        "urok-95a6755d-7939-42a6-862e-6708ab3cdab9" -> listOf("todavia-que-subj", "contrast-past")
        "manana-empieza-aqui" -> listOf("ir-a-infinitive", "future-simple")
        "lo-que-somos-jazz" -> listOf("present", "ser-estar")
        else -> emptyList()
    }
    // The title check is what lets the dialog call topicTitles.getValue on every returned topic
    // without a missing-key exception.
    return focus.filter { it in index.topicTitles && song.lines.any { line -> it in line.grammarRefs } }
}

@Composable
fun LessonPlanButton(
    song: Song,
    index: CourseIndex,
    tasks: List<SongPracticeTask>,
    progress: LessonProgress,
    onOpen: () -> Unit,
    onStage: (String) -> Unit,
    onRule: (String) -> Unit,
    onGoal: (String) -> Unit,
) {
    // Keyed on song.id, so switching songs starts with the dialog closed.
    var open by rememberSaveable(song.id) { mutableStateOf(false) }
    // Is -1 when the song is absent from the index; core vocabulary is then treated as empty.
    val songIndex = index.songs.indexOfFirst { it.id == song.id }
    val core = if (songIndex < 0) emptySet() else coreVocabularyKeys(index, songIndex, CourseReferences.current.coreVocabulary)
    val topics = lessonPlanTopics(song, index)
    // Keeps the first task per id so the counts below do not count duplicates twice.
    val ownTasks = practiceTaskForSong(tasks, song.id).distinctBy { it.id }
    OutlinedButton(
        onClick = { onOpen(); open = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = courseActionShape,
    ) { Text("План урока →") }
    // The dialog is composed only while open; the button above is always shown.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton({ open = false }) { Text("Закрыть") } },
        title = { Text("План урока") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(song.title, fontWeight = FontWeight.SemiBold)
                Text("Переходи между шагами в удобном порядке. Открытие раздела не означает освоение.")
                // Lines without a positive id are keyed by their 1-based position.
                val understood = song.lines.indices.count { i ->
                    val id = song.lines[i].id.takeIf { it > 0 } ?: (i + 1)
                    // A line counts as understood when its mastery is above zero; e.g. a line with
                    // id 0 at position 3 is looked up as legacy_line:<song id>:3.
                    progress.mastery("legacy_line:${song.id}:$id") > 0
                }
                val words = index.lexemes.count { lexeme -> lexeme.occurrences.any { it.songIndex == songIndex } }
                // Without core vocabulary this falls back to the number of lexemes occurring in
                // this song; otherwise it shows the core size and how many core keys have mastery
                // exactly 2.
                val vocabulary = if (core.isEmpty()) {
                    "Словарь песни · $words карточек"
                } else {
                    "${core.size} основных · ${core.count { progress.mastery("vocab_$it") == 2 }} знакомых"
                }
                // Each triple is the stage key passed to onStage, the button label and its detail
                // line.
                listOf(
                    Triple("player", "1. Слушать", "${song.lines.size} строк · $understood отмечено понятными"),
                    Triple("vocabulary", "2. Слова", vocabulary),
                    Triple("grammar", "3. Грамматика", if (topics.isEmpty()) "Правила этой песни" else "Основные темы · ${topics.size}"),
                    Triple("exercises", "4. Практика", "${ownTasks.size} заданий · ${ownTasks.count(progress::practiceTaskChecked)} проверено"),
                ).forEach { (stage, label, detail) ->
                    OutlinedButton({ open = false; onStage(stage) }, Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = courseActionShape) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text(label, fontWeight = FontWeight.SemiBold)
                            Text(detail, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The topics heading and its buttons appear only when the song has at least one
                // focus topic.
                if (topics.isNotEmpty()) {
                    Text("Основные темы", fontWeight = FontWeight.SemiBold)
                    topics.forEach { topic ->
                        TextButton({ open = false; onRule(topic) }, Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                Text(index.topicTitles.getValue(topic), fontWeight = FontWeight.SemiBold)
                                // One-liner and cue are optional per topic; a missing entry simply
                                // omits that text.
                                CourseReferences.current.topicOneLiners[topic]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                CourseReferences.current.topicCues[topic]?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = CoursePalette.accent) }
                            }
                        }
                    }
                }
                // Only these four goal keys get buttons, so tasks with any other goal are counted
                // in stage 4 but not listed here.
                Text("Практика по учебным целям", fontWeight = FontWeight.SemiBold)
                listOf(
                    "meaning" to "Понимание текста",
                    "vocabulary" to "Лексика",
                    "grammar" to "Грамматика",
                    "transfer" to "Новая ситуация",
                ).forEach { (goal, label) ->
                    val group = ownTasks.filter { it.goal == goal }
                    // A goal with no tasks gets a disabled button that still shows a count of 0.
                    OutlinedButton({ open = false; onGoal(goal) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = group.isNotEmpty(), shape = courseActionShape) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text("$label · ${group.size}")
                            val checked = group.count(progress::practiceTaskChecked)
                            // With 3 tasks of which 1 is checked this reads 1 / 3; with none
                            // checked it shows the mixed-tasks note instead of 0 / 3.
                            Text(if (checked > 0) "Проверено: $checked / ${group.size}" else "Задания смешаны, ответы не объединяются")
                        }
                    }
                }
            }
        },
    )
}

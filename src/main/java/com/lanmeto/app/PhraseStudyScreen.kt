package com.lanmeto.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** The study card of one lyric line, over the player. */
@Composable
fun PhraseStudyDialog(
    song: Song,
    selectedLine: Int,
    courseIndex: CourseIndex,
    practiceTasks: List<SongPracticeTask>,
    courseQuestions: List<CourseQuestion>,
    progress: LessonProgress,
    onDismiss: () -> Unit,
    onOpenWord: (String) -> Unit,
    onOpenGrammar: (String) -> Unit,
    onPlay: (startMs: Long, endMs: Long, repeat: Boolean) -> Unit,
    onLearningChanged: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        PhraseStudyDialogContent(song, selectedLine, courseIndex, practiceTasks, courseQuestions, progress, onDismiss, onOpenWord, onOpenGrammar, onPlay, onLearningChanged)()
    }
}

/**
 * The line's sections ("Смысл", "Слова", "Правила", "Практика"); the open section is kept per line
 * and the scroll per line and section. A line index outside the song shows nothing.
 */
@Composable
fun PhraseStudyBody(
    song: Song,
    lineIndex: Int,
    index: CourseIndex,
    tasks: List<SongPracticeTask>,
    questions: List<CourseQuestion>,
    progress: LessonProgress,
    onClose: () -> Unit,
    onWord: (String) -> Unit,
    onGrammar: (String) -> Unit,
    onPlay: (Long, Long, Boolean) -> Unit,
    onChanged: () -> Unit,
) {
    val line = song.lines.getOrNull(lineIndex) ?: return
    // Lines without a positive id are keyed by their 1-based position, as in the lesson plan.
    val lineId = line.id.takeIf { it > 0 } ?: (lineIndex + 1)
    val songIndex = index.songs.indexOfFirst { it.id == song.id }
    val study = line.study
    var section by remember(song.id, lineId) { mutableStateOf(progress.navigation.phraseSection(song.id, lineId)) }
    val scope = "phrase:${song.id}:$lineId:$section"
    val scroll = key(scope) { rememberScrollState(progress.navigation.scroll(scope)) }
    DisposableEffect(scope) { PhraseStudyBodyOnDispose(progress, scope, scroll) }
    var understood by remember(song.id, lineId) { mutableStateOf(progress.mastery("line:${song.id}:$lineId") > 0) }
    Surface(shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.heightIn(max = 640.dp).verticalScroll(scroll).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row {
                Text("${song.title} · строка ${lineIndex + 1}", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = onClose) { Text("Закрыть") }
            }
            Text(line.es, style = MaterialTheme.typography.titleLarge)
            phrasePlaybackWindow(song.lines, lineIndex)?.let { window ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onPlay(window.startMs, window.endMs, false) }, shape = courseActionShape) { Text("▶ Слушать") }
                    OutlinedButton(onClick = { onPlay(window.startMs, window.endMs, true) }, shape = courseActionShape) { Text("↻ Повторять") }
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                phraseSections.forEach {
                    FilterChip(section == it, { section = it; progress.navigation.phraseSection(song.id, lineId, it) }, { Text(it) })
                }
            }
            when (section) {
                "Смысл" -> {
                    Text(line.ru, fontWeight = FontWeight.SemiBold)
                    Text(line.explanation)
                    study?.let { teaching ->
                        Text(teaching.insight)
                        teaching.chunks.forEach { Text("${it.es} — ${it.ru}" + if (it.role.isBlank()) "" else " · ${it.role}") }
                        listOfNotNull(teaching.note, teaching.trap).forEach { note ->
                            Text(note.title, fontWeight = FontWeight.SemiBold)
                            Text(note.standard)
                            Text(note.explanation, style = MaterialTheme.typography.bodySmall)
                        }
                        if (teaching.everyday.isNotEmpty()) Text("В повседневной речи", fontWeight = FontWeight.SemiBold)
                        teaching.everyday.forEach { Text("${it.es} — ${it.ru}") }
                    }
                    if (understood) Text("✓ Строка отмечена понятной")
                    else Button(onClick = { progress.setMastery("line:${song.id}:$lineId", 1); understood = true; onChanged() }, shape = courseActionShape) { Text("Понятно") }
                }
                "Слова" -> {
                    val words = if (songIndex < 0) emptyList() else index.wordsAt(songIndex, lineIndex).mapNotNull(index::lexeme)
                    if (words.isEmpty() && study?.meanings.isNullOrEmpty()) Text("Слова этой строки ещё не разобраны.")
                    words.forEach { lexeme ->
                        TextButton(onClick = { onWord(lexeme.word.key) }) { Text("${lexeme.word.displayLabel} — ${lexeme.word.meaning}") }
                    }
                    study?.meanings?.forEach { (word, meaning) ->
                        Text("$word — ${meaning.first}" + if (meaning.second.isBlank()) "" else " (${meaning.second})")
                    }
                    study?.forms?.forEach { (surface, lemma, label) ->
                        TextButton(onClick = { onWord(index.resolveWordKey(lemma) ?: lemma) }) { Text("$surface → $lemma · $label") }
                    }
                }
                "Правила" -> {
                    val topics = (index.at(songIndex, lineIndex)?.grammarRefs ?: line.grammarRefs) + study?.grammarRefs.orEmpty()
                    if (topics.isEmpty()) Text("У этой строки нет отдельного правила.")
                    topics.forEach { topic ->
                        TextButton(onClick = { onGrammar(topic) }) {
                            Column(Modifier.fillMaxWidth()) {
                                Text("Правило · ${index.topicTitles[topic] ?: topic}")
                                CourseReferences.current.topicOneLiners[topic]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                }
                else -> PhrasePractice(song, line, tasks, questions, progress, onClose)
            }
        }
    }
}

/** The tasks of this line and its repeats, answered in place. */
@Composable
private fun PhrasePractice(song: Song, line: Line, tasks: List<SongPracticeTask>, questions: List<CourseQuestion>, progress: LessonProgress, onClose: () -> Unit) {
    val own = remember(tasks, song, line) { phrasePracticeTasks(tasks, song, line) }
    if (own.isEmpty()) Text("К этой строке заданий пока нет.")
    own.forEach { task ->
        key(task.id) {
            var answer by remember { mutableStateOf("") }
            var feedback by remember { mutableStateOf<PhraseFeedback?>(null) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(task.prompt, fontWeight = FontWeight.SemiBold)
                    val question = task.question
                    fun check(value: String) {
                        val result = if (question != null) PhraseFeedback(if (value == question.answer) "Верно" else "Нужно повторить", "", value == question.answer)
                        else checkPhraseDraft(value, task.answer)
                        feedback = result
                        progress.recordPracticeAnswer(task, result.exact, questions)
                    }
                    if (question != null) question.options.forEach { option ->
                        OutlinedButton(onClick = { answer = option; check(option) }, Modifier.fillMaxWidth(), enabled = feedback == null, shape = courseActionShape) { Text(option) }
                    } else {
                        OutlinedTextField(answer, { answer = it }, Modifier.fillMaxWidth(), enabled = feedback == null, label = { Text("Ваш перевод") })
                        if (feedback == null) Button(onClick = { check(answer) }, enabled = answer.isNotBlank(), shape = courseActionShape) { Text("Проверить") }
                    }
                    feedback?.let {
                        Text(it.headline, fontWeight = FontWeight.SemiBold)
                        if (it.explanation.isNotBlank()) Text(it.explanation, style = MaterialTheme.typography.bodySmall)
                        if (!it.exact) Text("Образец: ${task.answer}")
                        Text(task.explanation, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { answer = ""; feedback = null }) { Text("Ещё раз") }
                    }
                }
            }
        }
    }
    TextButton(onClick = onClose) { Text("Вернуться к песне") }
}

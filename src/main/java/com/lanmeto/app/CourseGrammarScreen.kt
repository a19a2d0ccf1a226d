/*
 * Builds grammar topics by joining a course topic file with a lesson file that holds the
 * questions, and shows them either as a filterable list or, once a topic is picked, as a detail
 * view. CourseGrammarScreen owns the UI state: the selected topic id switches between the two
 * views, and the section, search and fold-out state are keyed to that id so they start fresh for
 * each topic. Study progress is read from and written to LessonProgress. The mastery and reset
 * buttons also bump a revision counter, so the remembered topic filter is computed again.
 * Song-line examples go through courseExampleItems, and a tap passes song and line indices to
 * onOpenSongLine.
 */
package com.lanmeto.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns one lesson per entry of the topics array, in file order. A missing required key or a
 * malformed JSON text throws JSONException, and a missing asset throws from AssetManager.open.
 */
private fun readGrammarLessons(context: Context, content: CourseContent? = null): List<CourseGrammarLesson> {
    // Course content text takes priority; the bundled asset is read only when there is no content
    // or it has no text of this name.
    fun asset(name: String) = JSONObject(content?.texts?.get(name) ?: context.assets.open(name).bufferedReader().use { it.readText() })
    // Lesson objects indexed by their id. If two lessons share an id, associate keeps the later
    // one.
    val full = asset("grammar_lessons_v2.json").getJSONArray("lessons").let { array ->
        (0 until array.length()).associate { array.getJSONObject(it).getString("id") to array.getJSONObject(it) }
    }
    val root = asset("course_grammar_v1.json")
    val topics = root.getJSONArray("topics")
    return (0 until topics.length()).map { index ->
        val item = topics.getJSONObject(index)
        // A topic with no matching lesson still appears, but it has no questions and falls back to
        // the "Другие темы" module.
        val lesson = full[item.getString("id")]
        // The lesson object itself is question 0, and extraQuestions follow it as questions 1, 2
        // and so on. This order is what GrammarPractice turns into answer keys.
        val questions = buildList {
            if (lesson != null) {
                add(readGrammarQuestion(lesson))
                val extra = lesson.optJSONArray("extraQuestions")
                repeat(extra?.length() ?: 0) { add(readGrammarQuestion(extra!!.getJSONObject(it))) }
            }
        }
        val usageArray = item.getJSONArray("usageExamples")
        // A blank "example" falls back to the Spanish text of the first usage example, or to an
        // empty string when there are none. usageExamples is required here, because getJSONArray
        // throws if it is absent.
        CourseGrammarLesson(item.getString("id"), item.getString("title"), item.getString("rule"), item.optString("example").ifBlank { usageArray.optJSONObject(0)?.optString("es").orEmpty() }, item.optString("note"), lesson?.optString("module", "Другие темы") ?: "Другие темы", questions, (0 until usageArray.length()).map { usageIndex -> usageArray.getJSONObject(usageIndex).let { UsageExample(it.getString("es"), it.getString("ru")) } })
    }
}

/**
 * Maps one question object, keeping the options in array order. The answer is kept as plain text,
 * and GrammarPractice compares it against each option for equality.
 */
private fun readGrammarQuestion(item: JSONObject): GrammarQuestion {
    val options = item.getJSONArray("options")
    return GrammarQuestion(item.getString("question"), (0 until options.length()).map { options.getString(it) }, item.getString("answer"), item.getString("feedback"))
}

/**
 * Shows the detail view when the saved topic id matches a loaded topic, and the list otherwise.
 * The topics are parsed again only when the course content changes.
 */
@Composable
fun CourseGrammarScreen(courseIndex: CourseIndex, targetTopicId: String? = null, progress: LessonProgress, onBackToSource: (() -> Unit)? = null, backLabel: String = "Назад", planControl: @Composable () -> Unit = {}, onOpenSongLine: (Int, Int) -> Unit = { _, _ -> }) {
    val context = LocalContext.current
    var courseContent = LocalCourseContent.current
    var topics = remember(courseContent) { readGrammarLessons(context, courseContent) }
    val query = rememberSaveable { mutableStateOf("") }
    val module = rememberSaveable { mutableStateOf("Все") }
    val reviewMode = rememberSaveable { mutableStateOf("Все темы") }
    // Keyed on targetTopicId, so a new target from the caller replaces whatever the user had
    // selected.
    val selectedTopicId = rememberSaveable(targetTopicId) { mutableStateOf(targetTopicId) }
    val detailSection = rememberSaveable(selectedTopicId.value) { mutableStateOf("Песни") }
    val sourceQuery = rememberSaveable(selectedTopicId.value) { mutableStateOf("") }
    val expandedRepetition = rememberSaveable(selectedTopicId.value) { mutableStateOf(setOf<String>()) }
    // Not keyed on the topic, so answers survive switching topics. Keys include the topic id, so
    // topics do not collide.
    val answers = rememberSaveable { mutableStateOf(emptyMap<String, String>()) }
    // Plain remember, not saved. Bumping it reruns the visibleTopics filter, which reads progress
    // directly.
    val studyRevision = remember { mutableIntStateOf(0) }
    // An id that matches no topic yields null and falls through to the list.
    val selectedTopic = topics.firstOrNull { topic -> topic.id == selectedTopicId.value }
    val listState = rememberLazyListState()
    // A fresh scroll position for every opened topic
    val detailListState = key(selectedTopicId.value) { rememberLazyListState() }
    // Back is intercepted only in the detail view. It returns to the caller's source screen if one
    // was given, otherwise to the topic list.
    BackHandler(enabled = selectedTopic != null) { if (onBackToSource != null) onBackToSource() else selectedTopicId.value = null }

    if (selectedTopic != null) {
        val selectedReferences = remember(courseIndex, selectedTopic.id) { courseIndex.grammarReferences(selectedTopic.id) }
        // The search checks the Spanish line, the Russian line and the song title, ignoring case.
        // An empty query keeps every reference, because any string contains "".
        val visibleReferences = remember(selectedReferences, sourceQuery.value) { selectedReferences.filter { listOf(it.line.es, it.line.ru, it.songTitle).any { value -> value.contains(sourceQuery.value, ignoreCase = true) } } }
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            planControl()
            if (onBackToSource != null) TextButton(onClick = onBackToSource) { Text("← $backLabel") }
            TextButton(onClick = { selectedTopicId.value = null }) { Text("← К списку тем") }
            Text(selectedTopic.title, style = MaterialTheme.typography.headlineSmall)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("Песни" to "Примеры из песен", "Правило" to "Правило и практика").forEach { (value, label) -> FilterChip(detailSection.value == value, { detailSection.value = value }, { Text(label) }) }
            }
            if (detailSection.value == "Песни") {
                CourseScopeSummary(courseIndex, selectedReferences)
                OutlinedTextField(value = sourceQuery.value, onValueChange = { sourceQuery.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Найти фразу или песню") }, singleLine = true)
                LazyColumn(Modifier.weight(1f), detailListState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { GrammarStudyControls(selectedTopic.id, progress) { studyRevision.intValue++ } }
                    // Toggles the group key in the saved set: a second tap on the same group
                    // removes it again.
                    courseExampleItems(visibleReferences, expandedRepetition.value, toggleRepeats = { key -> expandedRepetition.value = if (expandedRepetition.value.contains(key)) expandedRepetition.value - key else expandedRepetition.value + key }, onOpenLine = onOpenSongLine)
                }
            } else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { GrammarRuleText(selectedTopic) }
                item { GrammarStudyControls(selectedTopic.id, progress) { studyRevision.intValue++ } }
                item { Text("Примеры употребления", style = MaterialTheme.typography.titleMedium) }
                items(selectedTopic.usageExamples) { example -> UsageExampleItem(example) }
                item { GrammarPractice(selectedTopic, progress, answers.value, studyRevision.intValue, onAnswer = { key, answer -> answers.value = answers.value + (key to answer) }, onReset = { studyRevision.intValue++ }) }
            }
        }
        // Stops here so that the list layout below is never composed while a topic is open.
        return
    }

    // The filters combine with AND. "Не проверены" keeps topics with at least one unpassed
    // question, so topics with no questions drop out. "С ошибками" keeps topics whose unified
    // record counts mistakes. The text query matches the title, rule or example.
    val visibleTopics = remember(topics, query.value, module.value, reviewMode.value, studyRevision.intValue) {
        topics.filter { topic ->
            val needsReview = reviewMode.value != "Не проверены" || topic.questions.indices.any { index -> !progress.grammarQuestionPassed(topic.id, index) }
            (module.value == "Все" || topic.module == module.value) && needsReview && (
                reviewMode.value != "С ошибками" || progress.unified.record("grammar_" + topic.id).mistakes > 0
            ) && listOf(topic.title, topic.rule, topic.example).any { it.contains(query.value, ignoreCase = true) }
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { CourseGrammarItemContent(courseIndex, topics, query, module, reviewMode, backLabel, onBackToSource, planControl) } }
        // LazyColumn needs unique keys, so two topics sharing an id would throw here.
        items(visibleTopics, key = { it.id }) { topic -> GrammarTopicItem(topic, courseIndex, selectedTopicId, progress) }
    }
}

@Composable
private fun GrammarStudyControls(topicId: String, progress: LessonProgress, onChanged: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Any mastery value other than 1 or 2, including 0, is shown as not yet studied.
        val status = when (progress.mastery("grammar_$topicId")) { 1 -> "Изучается"; 2 -> "Освоено"; else -> "Ещё не изучено" }
        Text(status, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button writes the mastery and then calls onChanged, so that the caller's
            // revision counter picks up the change.
            OutlinedButton(onClick = { progress.setMastery("grammar_$topicId", 1); onChanged() }, modifier = Modifier.weight(1f), shape = courseActionShape) { Text("Изучается") }
            Button(onClick = { progress.setMastery("grammar_$topicId", 2); onChanged() }, modifier = Modifier.weight(1f), shape = courseActionShape) { Text("Освоено") }
        }
    }
}

@Composable
private fun GrammarPractice(topic: CourseGrammarLesson, progress: LessonProgress, answers: Map<String, String>, revision: Int, onAnswer: (String, String) -> Unit, onReset: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Проверь себя", style = MaterialTheme.typography.titleMedium)
        // Question 0 uses the bare topic id as its answer key, and extras use "<id>_extra_<n-1>".
        // For example, index 2 of topic "ser" becomes "ser_extra_1".
        topic.questions.forEachIndexed { questionIndex, question ->
            val questionKey = if (questionIndex == 0) topic.id else "${topic.id}_extra_${questionIndex - 1}"
            // Extra questions stay hidden until question 0 has been passed.
            if (questionIndex == 0 || progress.grammarQuestionPassed(topic.id, 0)) {
                Text(question.question)
                question.options.forEach { option ->
                    val passed = progress.grammarQuestionPassed(topic.id, questionIndex)
                    // An option is disabled once its question is passed, or while it is the answer
                    // last chosen for that key. This stops the same pick from being recorded twice
                    // in a row, but a different wrong option can still be tried.
                    OutlinedButton(onClick = {
                        progress.recordGrammarAnswer(topic.id, questionIndex, option == question.answer, topic.questions.size)
                        onAnswer(questionKey, option)
                    }, modifier = Modifier.fillMaxWidth(), enabled = !passed && answers[questionKey] != option, shape = courseActionShape) { Text(option) }
                }
                // Feedback follows the answer stored in this screen's state, not the stored
                // progress.
                answers[questionKey]?.let { Text((if (it == question.answer) "Верно. " else "Попробуй ещё. ") + question.feedback) }
                // Marks questions passed in earlier sessions, for which no answer has been chosen
                // in the current state.
                if (progress.grammarQuestionPassed(topic.id, questionIndex) && answers[questionKey] == null) Text("✓ Ответ уже зачтён")
            }
        }
        // Offered once any question of the topic has been passed. The reset passes the question
        // count, and onReset bumps the revision.
        if (topic.questions.indices.any { index -> progress.grammarQuestionPassed(topic.id, index) }) TextButton(onClick = { progress.resetGrammarQuestions(topic.id, topic.questions.size); onReset() }) { Text("Повторить вопросы этой темы") }
        // Offered only while the topic's unified record has mistakes.
        if (progress.unified.record("grammar_" + topic.id).mistakes > 0) TextButton(onClick = { progress.clearGrammarMistakes(topic.id); onReset() }) { Text("Убрать ошибки") }
    }
}

@Composable
private fun GrammarTopicItem(topic: CourseGrammarLesson, courseIndex: CourseIndex, selectedTopicId: MutableState<String?>, progress: LessonProgress) {
    Card(Modifier.fillMaxWidth().clickable { selectGrammarTopic(topic, selectedTopicId) }) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(topic.title, style = MaterialTheme.typography.titleMedium)
            Text(topic.module, style = MaterialTheme.typography.labelSmall)
            // A blank example falls back to the rule text, clipped to two lines.
            Text(topic.example.ifBlank { topic.rule }, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val status = when (progress.mastery("grammar_${topic.id}")) { 1 -> " · Изучается"; 2 -> " · Освоено"; else -> "" }
            // The line count is the number of references, not the number of songs.
            Text("${courseIndex.grammarReferences(topic.id).size} строк$status", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun CourseScopeSummary(courseIndex: CourseIndex, references: List<CourseExample>) {
    // Songs are counted by distinct songId. For example, references from songs a, a and b give "2
    // из N песен · 3 строк", where N is the number of songs in the course.
    Text(
        "${references.map { it.songId }.distinct().size} из ${courseIndex.songs.size} песен · ${references.size} строк по всему курсу",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall
    )
}

/** One card per lyric context: a tap opens the line; repeats of it in the same song fold out. */
internal fun LazyListScope.courseExampleItems(examples: List<CourseExample>, expandedRepeats: Set<String>, toggleRepeats: (String) -> Unit, onOpenLine: (Int, Int) -> Unit) {
    // Group keys serve as LazyColumn item keys, so they must be unique within one list.
    items(groupCourseExamples(examples), key = { it.key }) { group ->
        val example = group.first
        Card(Modifier.fillMaxWidth().clickable { onOpenLine(example.songIndex, example.lineIndex) }) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // lineIndex is zero-based, so a value of 4 is shown as "строка 5".
                Text("${example.songTitle} · строка ${example.lineIndex + 1}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Text(example.line.es, style = MaterialTheme.typography.titleMedium)
                Text(example.line.ru)
                if (group.examples.size > 1) {
                    val open = group.key in expandedRepeats
                    // The count excludes the first example, which the card itself already shows.
                    TextButton(onClick = { toggleRepeats(group.key) }) { Text((if (open) "Скрыть повторы" else "Повторы") + " · ${group.examples.size - 1}") }
                    // Each repeat opens its own line, using its own song and line indices.
                    if (open) group.examples.drop(1).forEach { TextButton(onClick = { onOpenLine(it.songIndex, it.lineIndex) }) { Text("♫ Строка ${it.lineIndex + 1}") } }
                }
            }
        }
    }
}

/**
 * Shows the rule, then the example in bold and the note in small type. The example and note are
 * skipped when blank.
 */
@Composable
private fun GrammarRuleText(topic: CourseGrammarLesson) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(topic.rule)
        if (topic.example.isNotBlank()) Text(topic.example, fontWeight = FontWeight.SemiBold)
        if (topic.note.isNotBlank()) Text(topic.note, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows the Spanish text in bold above its Russian translation.
 */
@Composable
private fun UsageExampleItem(example: UsageExample) {
    Column {
        Text(example.es, fontWeight = FontWeight.SemiBold)
        Text(example.ru, style = MaterialTheme.typography.bodyMedium)
    }
}

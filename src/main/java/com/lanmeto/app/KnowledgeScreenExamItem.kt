/*
 * Drives the course exam: CourseExamScreen owns the per-run state (attempt counter, chosen
 * questions, answers map, submitted flag, revision counter) and hands it to the question cards and
 * to KnowledgeScreenExamItem. Cards fill the answers map keyed by question id, and the check
 * button becomes active once every question has an entry. Submitting records per-topic results in
 * LessonProgress, sets submitted, and bumps revision so the result row re-reads the stored scores.
 * Retrying increments the attempt counter, which re-selects the questions, and clears the answers
 * and the submitted flag.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds references to state owned by CourseExamScreen rather than copies, so writes in submitExam
 * reach the screen.
 */
class KnowledgeScreenExamItem(
    private val answers: SnapshotStateMap<String, Int>,
    private val questions: List<GrammarExamQuestion>,
    private val progress: LessonProgress,
    private val submitted: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        if (!submitted.value) {
            // Counts map entries against the question count, so this relies on answers only ever
            // holding keys of the current questions.
            val allAnswered = answers.size == questions.size
            // Keyed on progress and questions so a new question set after a retry gets a fresh
            // callback; the other captured objects are the same remembered instances each time.
            val onClick = remember(progress, questions) {
                { submitExam(progress, questions, answers, submitted, revision) }
            }
            Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = allAnswered) {
                Text("Проверить")
            }
        }
        else {
            val notice = "Ошибочные темы добавлены в ближайшее повторение. Открой вкладку «Тренировка»."
            Text(notice)
        }
    }

    companion object {
        // Records correctness per topic (the question id prefix before '_'), then marks the exam as submitted.
        private fun submitExam(
            progress: LessonProgress,
            questions: List<GrammarExamQuestion>,
            answers: SnapshotStateMap<String, Int>,
            submitted: MutableState<Boolean>,
            revision: MutableIntState
        ) {
            // associate keeps the last entry per key, so two questions with the same prefix count
            // once; an unanswered id reads null and counts as wrong.
            val topicResults = questions.associate {
                it.id.substringBefore("_") to (answers[it.id] == it.correctIndex)
            }
            progress.recordExam(topicResults, questions.size)
            // Set before the revision bump, so the result row appears and reads the newly recorded
            // scores in the same recomposition.
            submitted.value = true
            revision.intValue = revision.intValue + 1
        }
    }
}

/** Knowledge «Экзамен»: one question per topic, a new set for each run; wrong topics come due. */
@Composable
internal fun CourseExamScreen(courseIndex: CourseIndex, progress: LessonProgress) {
    // Seeded from the stored run count so reopening the screen continues the sequence of sets
    // instead of restarting at the first one.
    val examAttempt = remember { mutableIntStateOf(progress.examRuns()) }
    // Recomputed only when examAttempt changes, so answering does not reshuffle the questions.
    val questions = remember(examAttempt.intValue) { selectExamQuestions(examAttempt.intValue) }
    val answers = remember { mutableStateMapOf<String, Int>() }
    val submitted = remember { mutableStateOf(false) }
    val revision = remember { mutableIntStateOf(0) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Контрольный тест: ${questions.size} вопросов, по одному на тему", style = MaterialTheme.typography.titleMedium) }
        if (questions.isEmpty()) item { Text("Вопросы появятся, когда загрузится справочник курса.") }
        else {
            items(questions, key = { it.id }) { question ->
                Card(Modifier.fillMaxWidth()) {
                    // Each card gets its current selection and the shared map to write into, so
                    // the check button reacts to new answers.
                    with(KnowledgeQuestionCardContent(question, answers[question.id], submitted, answers)) { invoke() }
                }
            }
            // Placed after all question cards, so the button or notice sits below the last
            // question.
            item { KnowledgeScreenExamItem(answers, questions, progress, submitted, revision)(this) }
        }
        // Shown only after submission; before that, progress may still hold an earlier run's
        // score.
        if (submitted.value) item {
            // Read after the run is recorded: revision changes with it.
            revision.intValue
            Text("Результат: ${progress.examLast()} из ${questions.size} · лучший: ${progress.examBest()}")
            // The next run draws other variants and starts with no answers.
            Button(onClick = { examAttempt.intValue++; answers.clear(); submitted.value = false }, modifier = Modifier.fillMaxWidth()) {
                Text("Пройти ещё раз")
            }
        }
    }
}

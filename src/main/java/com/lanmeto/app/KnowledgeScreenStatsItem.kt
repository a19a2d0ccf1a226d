/*
 * Builds the statistics tab: CourseLearningStatistics computes the due review cards and a grammar
 * summary, and KnowledgeScreenStatsItem renders the summary with counts from LessonProgress. The
 * summary supplies studied, mastered, accuracy, due and weak-topic figures, while the topic total
 * and exam history come straight from progress. The exam line is added only once at least one run
 * exists.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one lazy-list item from a precomputed summary; it only reads progress and does not
 * change it.
 */
class KnowledgeScreenStatsItem(
    private val stats: GrammarProgressSummary,
    private val progress: LessonProgress
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("Мой прогресс по грамматике", style = MaterialTheme.typography.titleLarge)
        // The mastered count is shown against all topic ids in the course, not only the studied
        // ones.
        val studiedText = "Изучается: " + stats.studied + " · Освоено: " + stats.mastered + " / " + progress.topicIds.size
        Text(studiedText)
        // coerceAtLeast(1) avoids dividing by zero when the course has no grammar topics; e.g. 3
        // mastered of 12 gives 0.25. Keyed on stats so a new summary rebuilds the lambda.
        val masteredFraction = remember(stats) {
            { stats.mastered.toFloat() / progress.topicIds.size.coerceAtLeast(1) }
        }
        // The lambda overload reads the fraction when drawing rather than when composing.
        LinearProgressIndicator(progress = masteredFraction, modifier = Modifier.fillMaxWidth())
        val assessmentText = "Самостоятельные оценки: " + stats.correct + " верно из " + stats.attempts
        Text(assessmentText)
        // Accuracy is shown only when attempts is positive, so a summary with no attempts never
        // shows a rate.
        val accuracyText = if (stats.attempts > 0) "Доля успешных ответов: " + stats.accuracy + "%" else "Для расчёта точности сначала выполни упражнения."
        Text(accuracyText)
        val dueText = "Пора повторить: " + stats.due + " · Проблемных тем: " + stats.weakTopics
        Text(dueText)
        val disclaimer = "Показатели отражают выполненные упражнения и самооценку. Это не сертификация A2/B1."
        Text(disclaimer, style = MaterialTheme.typography.bodySmall)
        if (progress.examRuns() > 0) {
            val examRuns = progress.examRuns()
            val examHistory = progress.examHistory()
            // Each score is shown over the exam's question count, one per topic: with 10 topics,
            // history [6, 8] renders "6/10 → 8/10".
            val total = selectExamQuestions(0).size
            val transform = remember(total) {
                { it: Int -> "$it/$total" }
            }
            val historyText = "Контрольные тесты: " + examRuns + " · история: " + examHistory.joinToString(" → ", transform = transform)
            Text(historyText)
        }
    }
}

/** Knowledge «Статистика»: grammar progress, the exam runs and the cards due now. */
@Composable
internal fun CourseLearningStatistics(courseIndex: CourseIndex, exercises: List<Exercise>, progress: LessonProgress) {
    // Recomputed on each composition with the current clock, so the count reflects the moment the
    // tab is drawn; progress.unified::record is passed as the lookup for each card's review state.
    val due = dueReviewCards(courseReviewCards(courseIndex, exercises), progress.unified::record, System.currentTimeMillis())
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The summary is rebuilt from progress on each composition of this item and is not
        // remembered.
        item { KnowledgeScreenStatsItem(grammarProgress(progress), progress)(this) }
        item { Text("Карточек к повторению сейчас: ${due.size}") }
    }
}

package com.lanmeto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class KnowledgeScreenStatsItem(
    private val stats: GrammarProgressSummary,
    private val progress: LessonProgress
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val title = "Мой прогресс по грамматике"
        val titleLarge = MaterialTheme.typography.titleLarge
        Text(title, style = titleLarge)
        val studiedText = "Изучается: " + stats.studied + " · Освоено: " + stats.mastered + " / " + sharedPatterns.size
        Text(studiedText)
        // coerceAtLeast(1) avoids dividing by zero when sharedPatterns is empty; e.g. 3 mastered
        // of 12 gives 0.25. Keyed on stats so a new summary rebuilds the lambda.
        val masteredFraction = remember(stats) {
            { stats.mastered.toFloat() / sharedPatterns.size.coerceAtLeast(1) }
        }
        val modifier = Modifier.fillMaxWidth()
        LinearProgressIndicator(progress = masteredFraction, modifier = modifier)
        val assessmentText = "Самостоятельные оценки: " + stats.correct + " верно из " + stats.attempts
        Text(assessmentText)
        // With no attempts a percentage would be meaningless, so a prompt is shown instead.
        val accuracyText = if (stats.attempts > 0) "Доля успешных ответов: " + stats.accuracy + "%" else "Для расчёта точности сначала выполни упражнения."
        Text(accuracyText)
        val dueText = "Пора повторить: " + stats.due + " · Проблемных тем: " + stats.weakTopics
        Text(dueText)
        val disclaimer = "Показатели отражают выполненные упражнения и самооценку. Это не сертификация A2/B1."
        Text(disclaimer, style = MaterialTheme.typography.bodySmall)
        // History appears only after at least one exam run.
        if (progress.examRuns() > 0) {
            val examRuns = progress.examRuns()
            val examHistory = progress.examHistory()
            val separator = " → "
            // Each score is shown over a fixed 10, e.g. history [6, 8] renders "6/10 → 8/10".
            val transform = remember {
                { it: Int -> "$it/10" }
            }
            val historyText = "Контрольные тесты: " + examRuns + " · история: " + examHistory.joinToString(separator, transform = transform)
            Text(historyText)
        }
    }
}

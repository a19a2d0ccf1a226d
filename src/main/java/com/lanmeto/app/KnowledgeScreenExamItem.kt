package com.lanmeto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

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
            // Relies on answers holding only keys that are question ids, so the button enables
            // once every question has a stored choice.
            val allAnswered = answers.size == questions.size
            val modifier = Modifier.fillMaxWidth()
            val onClick = remember(progress, questions) {
                { submitExam(progress, questions, answers, submitted, revision) }
            }
            Button(onClick = onClick, modifier = modifier, enabled = allAnswered) {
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
            // Keyed by topic, so questions sharing a prefix collapse to one entry and the last
            // such question wins; an unanswered id yields null and counts as wrong.
            val topicResults = questions.associate {
                it.id.substringBefore("_") to (answers[it.id] == it.correctIndex)
            }
            // The count passed is the number of questions, not of distinct topics.
            progress.recordExam(topicResults, questions.size)
            submitted.value = true
            // Bumping revision signals readers of progress to refresh after the recorded exam.
            revision.intValue = revision.intValue + 1
        }
    }
}

package com.lanmeto.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Suppress("unused")
object SongPracticeScreenKt {
    private fun cloudRevisionValue(cloudRevision: State<Long>): Long = cloudRevision.value

    private fun revisionValue(revision: MutableIntState): Int = revision.intValue

    private fun setRevisionValue(revision: MutableIntState, value: Int) {
        revision.intValue = value
    }

    private fun isGoalMenuOpen(goalMenuOpen: MutableState<Boolean>): Boolean = goalMenuOpen.value

    private fun setGoalMenuOpen(goalMenuOpen: MutableState<Boolean>, value: Boolean) {
        goalMenuOpen.value = value
    }

    private fun isFiltersOpen(filtersOpen: MutableState<Boolean>): Boolean = filtersOpen.value

    private fun setFiltersOpen(filtersOpen: MutableState<Boolean>, value: Boolean) {
        filtersOpen.value = value
    }

    private fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value

    private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
        menuOpen.value = value
    }

    private fun phraseModeValue(phraseMode: MutableState<String>): String = phraseMode.value

    private fun setPhraseMode(phraseMode: MutableState<String>, value: String) {
        phraseMode.value = value
    }

    private fun saveDraft(
        current: SongPracticeTask?,
        progress: LessonProgress,
        draftMode: String,
        mode: String,
        context: Context,
        songId: String,
        revision: MutableIntState,
        draft: PracticeDraft,
    ) {
        current?.let {
            progress.practice.save(it, draftMode, draft)
            if (mode != "gap") {
                // A submitted draft sends null instead of its answer.
                NativeStudy.draft(context, songId, it, if (draft.submitted) null else draft.answer)
            }
        }
        // The revision is bumped even when there is no current task, so composables that read it
        // recompose.
        setRevisionValue(revision, revisionValue(revision) + 1)
    }

    private fun selectPhraseMode(value: String, phraseMode: MutableState<String>) {
        setPhraseMode(phraseMode, value)
    }

    private fun submitAnswer(
        question: CourseQuestion?,
        draft: PracticeDraft,
        expected: String,
        progress: LessonProgress,
        current: SongPracticeTask,
        draftMode: String,
        mode: String,
        context: Context,
        songId: String,
        shortSession: ShortStudySession?,
        onSessionAnswer: (Boolean) -> Unit,
        questions: List<CourseQuestion>,
        onProgressChanged: () -> Unit,
        revision: MutableIntState,
    ) {
        val answer = draft.answer
        // Questions need an exact match; free phrases go through the phrase checker.
        val correct = if (question != null) answer == expected else checkPhraseDraft(answer, expected).exact
        // The draft is saved before submitting, so the stored draft holds the latest answer;
        // recordResult runs from the submit callback.
        progress.practice.save(current, draftMode, draft)
        // Null is passed as the answer on submit, matching what saveDraft sends for submitted
        // drafts.
        if (mode != "gap") NativeStudy.draft(context, songId, current, null)
        val submitted = progress.practice.submit(
            current,
            draftMode,
            correct,
        ) { result ->
            recordResult(mode, progress, current, questions, context, songId, onProgressChanged, result)
        }
        // Only a correct and credited result counts as a session success. Without a short session
        // the callback is never called.
        shortSession?.let { onSessionAnswer(submitted.correct && submitted.credited) }
        setRevisionValue(revision, revisionValue(revision) + 1)
    }

    private fun recordResult(
        mode: String,
        progress: LessonProgress,
        current: SongPracticeTask,
        questions: List<CourseQuestion>,
        context: Context,
        songId: String,
        onProgressChanged: () -> Unit,
        correct: Boolean,
    ) {
        // Gap mode records no answer and no review, and does not report a progress change.
        if (mode != "gap") {
            progress.recordPracticeAnswer(current, correct, questions)
            NativeStudy.review(context, songId, current, correct)
            onProgressChanged()
        }
    }

    private fun openLine(progress: LessonProgress, songId: String, cursorFilter: String, current: SongPracticeTask, onOpenLine: (CourseExample) -> Unit, source: CourseExample) {
        // The cursor is stored before the callback runs.
        progress.practice.setCursor(songId, cursorFilter, current.id)
        onOpenLine(source)
    }

    private fun openGrammar(progress: LessonProgress, songId: String, cursorFilter: String, current: SongPracticeTask, onOpenGrammar: (String) -> Unit, topic: String) {
        progress.practice.setCursor(songId, cursorFilter, current.id)
        onOpenGrammar(topic)
    }

    private fun openWord(progress: LessonProgress, songId: String, cursorFilter: String, current: SongPracticeTask, onOpenWord: (String) -> Unit, word: String) {
        progress.practice.setCursor(songId, cursorFilter, current.id)
        onOpenWord(word)
    }

    private fun advanceCursor(visible: List<SongPracticeTask>, position: Int, progress: LessonProgress, songId: String, cursorFilter: String, revision: MutableIntState) {
        // Wraps to the first task after the last one, and throws if visible is empty. A position
        // of -1 selects the first task.
        val next = visible.getOrNull(position + 1) ?: visible.first()
        progress.practice.setCursor(songId, cursorFilter, next.id)
        setRevisionValue(revision, revisionValue(revision) + 1)
    }

}

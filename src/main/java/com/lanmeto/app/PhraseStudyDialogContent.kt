/*
 * Holds one song line's study state and callbacks so the dialog can render the body by invoking
 * this object.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable

internal class PhraseStudyDialogContent(
    private val song: Song,
    private val lineIndex: Int,
    private val index: CourseIndex,
    private val tasks: List<SongPracticeTask>,
    private val questions: List<CourseQuestion>,
    private val progress: LessonProgress,
    private val onClose: () -> Unit,
    private val onWord: (String) -> Unit,
    private val onGrammar: (String) -> Unit,
    private val onPlay: (Long, Long, Boolean) -> Unit,
    private val onChanged: () -> Unit,
) {
    // Dialog content: shows the study body for the selected line.
    @Composable
    operator fun invoke() {
        // Several callbacks share a type, so swapping onWord and onGrammar here would still
        // compile.
        PhraseStudyBody(song, lineIndex, index, tasks, questions, progress, onClose, onWord, onGrammar, onPlay, onChanged)
    }
}

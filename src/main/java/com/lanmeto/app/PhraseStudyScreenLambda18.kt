package com.lanmeto.app

import androidx.compose.runtime.Composer

/**
 * Same held inputs as PhraseStudyScreenLambda17; only the target differs, so field order must keep
 * matching lambda18.
 */
class PhraseStudyScreenLambda18(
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
    private val mask: Int,
    private val defaults: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Argument order must match lambda18; onWord and onGrammar share a type, so swapping them
        // would still compile.
        lambda18(song, lineIndex, index, tasks, questions, progress, onClose, onWord, onGrammar, onPlay, onChanged, mask, defaults, composer, changed)
    }
}

package com.lanmeto.app

import androidx.compose.runtime.Composer

/**
 * Holds every argument so the content can be called again with the same values; mask and defaults
 * go to lambda17 unchanged.
 */
class PhraseStudyScreenLambda17(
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
        // Composer and changed come from the caller and go last, after the held values.
        lambda17(song, lineIndex, index, tasks, questions, progress, onClose, onWord, onGrammar, onPlay, onChanged, mask, defaults, composer, changed)
    }
}

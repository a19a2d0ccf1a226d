package com.lanmeto.app

import androidx.compose.runtime.Composer

/**
 * Holds fewer inputs than the other two, with no defaults value.
 */
class PhraseStudyScreenLambda25(
    private val song: Song,
    private val line: Line,
    private val tasks: List<SongPracticeTask>,
    private val questions: List<CourseQuestion>,
    private val progress: LessonProgress,
    private val onClose: () -> Unit,
    private val mask: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        lambda25(song, line, tasks, questions, progress, onClose, mask, composer, changed)
    }
}

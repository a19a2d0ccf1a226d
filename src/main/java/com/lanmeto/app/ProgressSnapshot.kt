/*
 * Holds parsed synced progress: learning records, steps, question marks, bookmarks, exam data, and
 * an inclusion flag.
 */
package com.lanmeto.app

data class ProgressSnapshot(
    val records: Map<String, LearningRecord>,
    val steps: Map<String, Boolean>,
    val questionMarks: Map<String, Boolean>,
    val bookmarks: Map<String, PlaybackBookmark>,
    val exam: Map<String, Any>,
    val questionMarksIncluded: Boolean,
)

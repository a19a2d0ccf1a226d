package com.lanmeto.app

/**
 * Internal to this module, so any file in it can create or read it.
 */
internal data class CourseGrammarLesson(
    val id: String,
    val title: String,
    val rule: String,
    val example: String,
    val note: String,
    val module: String,
    val questions: List<GrammarQuestion>,
    val usageExamples: List<UsageExample>,
)

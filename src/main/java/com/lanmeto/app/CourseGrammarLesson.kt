package com.lanmeto.app

/**
 * Private to this file, so no other file can create or read it.
 */
private data class CourseGrammarLesson(
    val id: String,
    val title: String,
    val rule: String,
    val example: String,
    val note: String,
    val module: String,
    val questions: List<GrammarQuestion>,
    val usageExamples: List<UsageExample>,
)

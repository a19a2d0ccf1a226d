/*
 * A Russian–Spanish exercise tagged with the grammar, words, sources and lessons it belongs to.
 */
package com.lanmeto.app

data class Exercise(
    val ru: String,
    val es: String,
    val hint: String,
    val explanation: String,
    val id: String = exerciseId(es),
    val grammarRefs: Set<String> = emptySet(),
    val wordKeys: Set<String> = emptySet(),
    val sources: List<CourseExample> = emptyList(),
    val lessonIds: Set<String> = emptySet()
)

/*
 * One song line used as a course example, with its grammar references and infinitive verbs.
 */
package com.lanmeto.app

data class CourseExample(
    val songIndex: Int,
    val songId: String,
    val songTitle: String,
    val lineIndex: Int,
    val line: Line,
    val grammarRefs: Set<String>,
    val infinitiveVerbs: Set<String> = emptySet(),
) {
    val key: String get() = "$songId:$lineIndex"
}

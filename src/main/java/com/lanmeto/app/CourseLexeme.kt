/*
 * Pairs a course word with the list of its occurrences.
 */
package com.lanmeto.app

data class CourseLexeme(
    val word: CourseWord,
    val occurrences: List<WordOccurrence>,
)

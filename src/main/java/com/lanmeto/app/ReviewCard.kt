/*
 * Bundles one review entry's key, title, kind, examples and optional exercise.
 */
package com.lanmeto.app

data class ReviewCard(
    val key: String,
    val title: String,
    val kind: String,
    val examples: List<CourseExample>,
    val exercise: Exercise? = null
)

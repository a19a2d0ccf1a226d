/*
 * Plain value type for one exercise: original text, task, expected answer and explanations,
 * identified by id.
 */
package com.lanmeto.app

data class TenseTransformation(
    val id: String,
    val original: String,
    val translation: String,
    val task: String,
    val expected: String,
    val expectedRu: String,
    val explanation: String,
)

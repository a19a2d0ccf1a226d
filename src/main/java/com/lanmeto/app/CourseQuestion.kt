/*
 * Holds one multiple-choice question, its correct answer and feedback text.
 */
package com.lanmeto.app

data class CourseQuestion(
    val id: String,
    val topicId: String,
    val question: String,
    val options: List<String>,
    val answer: String,
    val feedback: String,
)

/*
 * One multiple-choice grammar question; correctIndex picks the right entry in options.
 */
package com.lanmeto.app

data class GrammarExamQuestion(
    val id: String,
    val title: String,
    val prompt: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String
)

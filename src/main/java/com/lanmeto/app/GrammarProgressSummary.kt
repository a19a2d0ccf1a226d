/*
 * Grammar progress counts; accuracy rounds down, so 2 of 3 gives 66, and 0 attempts gives 0.
 */
package com.lanmeto.app

data class GrammarProgressSummary(
    val studied: Int, val mastered: Int, val attempts: Int, val correct: Int,
    val due: Int, val errorCount: Int, val weakTopics: Int
) {
    val accuracy get() = if (attempts == 0) 0 else correct * 100 / attempts
}

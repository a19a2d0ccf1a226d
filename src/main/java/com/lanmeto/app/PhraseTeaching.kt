package com.lanmeto.app

/**
 * note and trap may be null; equality compares every field, including maps and sets.
 */
data class PhraseTeaching(
    val insight: String,
    val chunks: List<TeachingChunk>,
    val everyday: List<TeachingExample>,
    val contextLineIds: Set<Int>,
    val grammarRefs: Set<String>,
    val note: TeachingNote?,
    val trap: TeachingNote?,
    val meanings: Map<String, Pair<String, String>>,
    val forms: List<Triple<String, String, String>>,
)

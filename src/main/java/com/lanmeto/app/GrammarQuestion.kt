package com.lanmeto.app

/**
 * Private to this file, so no other file can build one.
 */
private data class GrammarQuestion(val question: String, val options: List<String>, val answer: String, val feedback: String)

package com.lanmeto.app

/**
 * Internal to this module, so any file in it can build one.
 */
internal data class GrammarQuestion(val question: String, val options: List<String>, val answer: String, val feedback: String)

/*
 * Holds one word hit: song and line indices, line text, forms and analyses.
 */
package com.lanmeto.app

data class WordOccurrence(val songIndex: Int, val lineIndex: Int, val line: String, val form: String, val forms: List<String> = listOf(form), val analyses: List<String> = emptyList())

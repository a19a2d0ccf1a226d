/*
 * Holds one line with optional start and end times, section, es and ru text, explanation, grammar
 * refs, id and optional study data.
 */
package com.lanmeto.app

data class Line(
    val startMs: Long?,
    val section: String,
    val es: String,
    val ru: String,
    val explanation: String,
    val grammarRefs: List<String> = emptyList(),
    val endMs: Long? = null,
    val id: Int = 0,
    val study: PhraseTeaching? = null,
)

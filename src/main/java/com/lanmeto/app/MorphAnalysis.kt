/*
 * Value pairing a lemma with a label; kind defaults to an empty string.
 */
package com.lanmeto.app

data class MorphAnalysis(
    val lemma: String,
    val label: String,
    val kind: String = "",
)

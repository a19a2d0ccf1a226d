/*
 * Value tying a form to a lemma, with optional before and after string lists and label.
 */
package com.lanmeto.app

data class MorphContextRule(
    val form: String,
    val lemma: String,
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
    val label: String = "",
)

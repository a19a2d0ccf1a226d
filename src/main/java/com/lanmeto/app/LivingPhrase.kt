/*
 * Immutable value holding one phrase entry's texts, its example string pairs, a prompt and a
 * sample answer.
 */
package com.lanmeto.app

data class LivingPhrase(
    val id: String,
    val source: String,
    val sourceRu: String,
    val pattern: String,
    val explanation: String,
    val situation: String,
    val examples: List<Pair<String, String>>,
    val promptRu: String,
    val sampleAnswer: String,
)

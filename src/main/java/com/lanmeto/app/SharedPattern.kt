/*
 * Holds one pattern's descriptive text, its forms, and a prompt paired with its expected answer.
 */
package com.lanmeto.app

data class SharedPattern(
    val id: String,
    val title: String,
    val meaning: String,
    val explanation: String,
    val forms: List<String>,
    val everydayEs: String,
    val everydayRu: String,
    val promptRu: String,
    val expected: String
)

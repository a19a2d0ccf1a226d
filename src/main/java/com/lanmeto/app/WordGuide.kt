/*
 * Bundles one word's usage, note, examples, verb forms and commands.
 */
package com.lanmeto.app

data class WordGuide(
    val usage: String,
    val note: String,
    val examples: List<GuideExample>,
    val gerund: String,
    val participle: String,
    val commands: List<GuideCommand>,
)

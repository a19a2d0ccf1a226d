/*
 * Holds a grammar topic's title, rule and example as one immutable value.
 */
package com.lanmeto.app

data class GrammarTopic(val title: String, val rule: String, val example: String)

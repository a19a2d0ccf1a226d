/*
 * An immutable result pairing a headline and explanation with an exactness flag.
 */
package com.lanmeto.app

data class PhraseFeedback(
    val headline: String,
    val explanation: String,
    val exact: Boolean
)

/*
 * Plain value type pairing es text with ru text, compared by value.
 */
package com.lanmeto.app

data class TeachingExample(val es: String, val ru: String)

/*
 * Plain value type holding a note's title, standard and explanation strings.
 */
package com.lanmeto.app

data class TeachingNote(val title: String, val standard: String, val explanation: String)

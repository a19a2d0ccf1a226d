/*
 * Bundles four strings, ru, es, lyric and song, into one immutable value.
 */
package com.lanmeto.app

data class PracticeVariant(val ru: String, val es: String, val lyric: String, val song: String)

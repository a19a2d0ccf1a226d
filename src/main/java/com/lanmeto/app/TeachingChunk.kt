/*
 * Plain value type holding es and ru text plus a role string.
 */
package com.lanmeto.app

data class TeachingChunk(val es: String, val ru: String, val role: String)

/*
 * Pairs the strings es and ru in one immutable value with generated equality.
 */
package com.lanmeto.app

data class GuideExample(val es: String, val ru: String)

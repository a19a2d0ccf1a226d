/*
 * Holds one person with a positive and a negative form as one immutable value.
 */
package com.lanmeto.app

data class GuideCommand(val person: String, val positive: String, val negative: String)

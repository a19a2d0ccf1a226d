/*
 * Holds two text fields, es and ru, with data-class value equality.
 */
package com.lanmeto.app

internal data class UsageExample(
    val es: String,
    val ru: String
)

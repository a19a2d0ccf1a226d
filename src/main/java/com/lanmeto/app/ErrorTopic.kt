/*
 * A grammar error topic with its explanation and a Russian–Spanish example.
 */
package com.lanmeto.app

data class ErrorTopic(val id: String, val title: String, val explanation: String, val ru: String, val es: String)

/*
 * Lesson metadata; bytes and sha256 drive download and verification checks.
 */
package com.lanmeto.app

data class DeliveryLesson(val id: String, val revision: Int, val sha256: String, val bytes: Long, val title: String = id)

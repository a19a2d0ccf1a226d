/*
 * Value pairing an allowed flag and a message with an optional expiry, null by default.
 */
package com.lanmeto.app

data class LocalCourseAccess(
    val allowed: Boolean,
    val message: String,
    val expiresAt: Long? = null,
)

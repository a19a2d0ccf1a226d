/*
 * Update-manifest fields as returned by parseAppRelease once every field has passed its checks.
 */
package com.lanmeto.app

internal data class AppRelease(
    val version: String,
    val code: Int,
    val size: Long,
    val sha256: String,
    val url: String,
    val notes: String,
    val minSdk: Int
)

/*
 * Holds a playlist's platform, display name and link, as plain strings.
 */
package com.lanmeto.app

data class CoursePlaylist(
    val platform: String,
    val name: String,
    val url: String,
)

/*
 * Immutable value record for one song: its text lines, audio, cover, lesson and exercise assets,
 * links and optional learning score.
 */
package com.lanmeto.app

data class Song(
    val title: String,
    val level: String,
    val lines: List<Line>,
    val links: Map<String, String>,
    val audioAsset: String,
    val id: String,
    val lessonAsset: String,
    val artist: String,
    val coverResource: String,
    val exerciseAssets: List<String>,
    val audioUri: String = "",
    val coverFile: String = "",
    val number: Int = 0,
    val learningScore: Double? = null
)

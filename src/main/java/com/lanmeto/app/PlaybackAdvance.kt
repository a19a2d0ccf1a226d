/*
 * Bundles a playback value with an optional millisecond seek target and a pause flag, both off by
 * default.
 */
package com.lanmeto.app

data class PlaybackAdvance(
    val playback: PlayerPlayback,
    val seekToMs: Long? = null,
    val pause: Boolean = false,
)

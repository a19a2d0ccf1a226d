/*
 * Millisecond start and end of a fragment. PlayerPlayback requires start ≥ 0 and end > start.
 */
package com.lanmeto.app

data class PlaybackWindow(
    val startMs: Long,
    val endMs: Long,
)

/*
 * Holds an optional fragment window and a loop flag. It decides where playback resumes and what
 * happens at the window's end.
 */
package com.lanmeto.app

data class PlayerPlayback(
    val fragment: PlaybackWindow? = null,
    val repeat: Boolean = false,
) {
    /**
     * Repeat without a fragment, or an empty or negative window, throws on construction.
     */
    init {
        require(!repeat || fragment != null)
        require(fragment == null || fragment.startMs >= 0L && fragment.endMs > fragment.startMs)
    }

    fun wholeSong(): PlayerPlayback = PlayerPlayback()

    fun forResume(positionMs: Long): PlayerPlayback =
        if (!repeat && fragment != null && positionMs >= fragment.endMs) wholeSong() else this

    /**
     * A position outside the window resumes at its start, so 25000 in 10000..20000 gives 10000. A
     * position at or past a known duration gives 0.
     */
    fun resumePosition(positionMs: Long, durationMs: Long): Long =
        fragment
            ?.takeIf { positionMs < it.startMs || positionMs >= it.endMs }
            ?.startMs
            ?: positionMs.takeIf { durationMs <= 0L || it < durationMs }?.coerceAtLeast(0L)
            ?: 0L

    fun advance(positionMs: Long, isPlaying: Boolean, ended: Boolean = false): PlaybackAdvance {
        val window = fragment ?: return PlaybackAdvance(this)
        // Nothing changes while paused and not ended, or before the window end.
        if ((!isPlaying && !ended) || positionMs < window.endMs && !ended) {
            return PlaybackAdvance(this)
        }
        // Looping passes the window start. Otherwise it returns to the whole song with the window
        // end.
        return if (repeat) {
            PlaybackAdvance(this, window.startMs)
        } else {
            PlaybackAdvance(wholeSong(), window.endMs, true)
        }
    }
}

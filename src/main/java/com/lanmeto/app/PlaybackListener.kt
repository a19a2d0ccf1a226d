/*
 * Copies player events into Compose state and keeps the screen on only while audio plays.
 */
package com.lanmeto.app

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PlaybackListener(
    private val screenView: View,
    private val playing: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val audioLoaded: MutableState<Boolean>,
    private val audioPreparing: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.playing.value = isPlaying
        screenView.keepScreenOn = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        // A failure always leaves a non-null message, because a default text stands in when the
        // exception has none.
        this.playbackError.value = error.message ?: "Ошибка воспроизведения"
        this.audioLoaded.value = false
        this.audioPreparing.value = false
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle, buffering and ended states leave all flags unchanged; only reaching ready marks
        // audio as loaded and clears the error.
        if (playbackState == Player.STATE_READY) {
            this.audioLoaded.value = true
            this.audioPreparing.value = false
            this.playbackError.value = null
        }
    }
}

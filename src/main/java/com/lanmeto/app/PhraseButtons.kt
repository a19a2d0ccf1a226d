/*
 * Shows three text buttons: two that start playback of the given phrase window and one that opens
 * the details. Both playback buttons are enabled only when audio has loaded and a window exists.
 * Each one sets followLyrics to true before calling playPhrase with the player, playback state,
 * position and window. The details button only sets detailsOpen and has no enabled condition.
 */
package com.lanmeto.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Playback and details actions shown under the selected lyric line.
internal class PhraseButtons(
    private val window: PlaybackWindow?,
    private val followLyrics: MutableState<Boolean>,
    private val playback: MutableState<PlayerPlayback>,
    private val player: Player,
    private val detailsOpen: MutableState<Boolean>,
    private val audioLoaded: MutableState<Boolean>,
    private val position: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        // Reading audioLoaded during composition makes the buttons recompose, and so become
        // enabled, once loading finishes.
        val available: Boolean = audioLoaded.value
        TextButton(
            onClick = {
                window?.let {
                    // The window?.let repeats the null check from enabled, so a click that arrives
                    // while window is null does nothing at all.
                    followLyrics.value = true
                    playPhrase(
                        player,
                        playback,
                        position,
                        it
                    )
                }
            },
            enabled = available && window != null,

            content = { Text("Escuchar frase") }
        )
        TextButton(
            onClick = {
                window?.let {
                    followLyrics.value = true
                    // This is the same call as the first button except for the trailing true
                    // argument.
                    playPhrase(
                        player,
                        playback,
                        position,
                        it,
                        true
                    )
                }
            },
            enabled = available && window != null,

            content = { Text("Repetir frase") }
        )
        // This button stays enabled even with no audio and no window.
        TextButton(
            onClick = { detailsOpen.value = true },

            content = { Text("Detalles") }
        )
    }
}

package com.lanmeto.app

import androidx.compose.runtime.MutableState

/**
 * Only switches following on; pausing leaves followLyrics unchanged.
 */
internal suspend fun followLyricsOnPlay(
    playing: MutableState<Boolean>,
    followLyrics: MutableState<Boolean>,
) {
    // Al reproducir, se vuelve a activar el seguimiento de la letra.
    if (playing.value) followLyrics.value = true
}

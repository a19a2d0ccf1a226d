package com.lanmeto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Stops following the lyrics automatically while the user is dragging them.
internal fun MutableState<Boolean>.resetFollowLyrics(draggingLyrics: State<Boolean>) {
    // This only clears the flag; it never sets it back to true.
    if (draggingLyrics.value) value = false
}

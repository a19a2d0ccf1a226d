package com.lanmeto.app

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs

internal suspend fun autoScrollLyrics(
    activeLine: Int,
    hasSyncedIntro: Boolean,
    listState: LazyListState,
    view: MutableState<String>,
    playerMode: MutableState<String>,
    followLyrics: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    selectedSong: MutableState<Song>,
) {
    if (view.value != "player") return
    if (playerMode.value == "Слушать") return
    if (!followLyrics.value) return
    if (detailsOpen.value) return

    // Traduce la línea activa al índice de la fila en la lista.
    val targetIndex = lyricListItem(activeLine, selectedSong.value.lines.size, hasSyncedIntro) ?: return
    // Waits one frame so layoutInfo reflects the current list before visibility is checked.
    withFrameNanos { }

    val isTargetVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
    if (!isTargetVisible) {
        // Si la fila no está visible, se salta a ella y se espera un frame para tener su medida real.
        listState.scrollToItem(targetIndex)
        withFrameNanos { }
    }

    val info = listState.layoutInfo
    // If the row is still not laid out after the jump, stop without centering.
    val itemInfo = info.visibleItemsInfo.firstOrNull { it.index == targetIndex } ?: return
    val distanceToCenter = lyricCenterDelta(
        itemInfo.offset,
        itemInfo.size,
        info.viewportStartOffset,
        info.viewportEndOffset,
    )
    // Offsets of two pixels or less are ignored, so an already centred row starts no animation.
    if (abs(distanceToCenter) > 2) {
        listState.animateScrollBy(distanceToCenter.toFloat())
    }
}

/*
 * Tracks lyrics during playback: a position picks the latest started line, that line maps to a
 * list item shifted by an optional intro row, and the item's offset becomes a scroll delta that
 * centers it.
 */
package com.lanmeto.app

internal fun followedLyricLine(
    lines: List<Line>,
    positionMs: Long,
): Int = lines.indices
    .lastOrNull { index ->
        val start = lines[index].startMs
        // Lines without a start time are skipped; -1 means no line has started yet.
        start != null && start <= positionMs
    } ?: -1

internal fun lyricListItem(
    lineIndex: Int,
    lineCount: Int,
    hasIntro: Boolean,
): Int? {
    if (lineCount <= 0) return null
    return when {
        lineIndex == -1 && hasIntro -> 0
        lineIndex < 0 || lineIndex >= lineCount -> null
        else -> lineIndex + if (hasIntro) 1 else 0
    }
}

internal fun lyricCenterDelta(
    offset: Int,
    size: Int,
    viewportStart: Int,
    viewportEnd: Int,
): Int {
    val viewportHeight = (viewportEnd - viewportStart).coerceAtLeast(0)
    if (viewportHeight == 0) return 0
    // Lines too tall to center are pinned near the top of the viewport.
    val target = when {
        // Example: viewport 0..400 and size 100 give target 150, so offset 200 yields delta 50.
        size >= viewportHeight - 16 -> viewportStart + 8
        else -> viewportStart + (viewportHeight - size) / 2
    }
    return offset - target
}

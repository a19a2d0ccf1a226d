/*
 * Invoking passes the stored song index and line index, in that order, to the open-line callback.
 */
package com.lanmeto.app

internal class SongLineClickAction(
    private val onOpenSongLine: (songIndex: Int, lineIndex: Int) -> Unit,
    private val chosenIndex: Int,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onOpenSongLine(chosenIndex, index)
    }
}

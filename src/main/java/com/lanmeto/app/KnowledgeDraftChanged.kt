/*
 * Stores each edited draft text and resets the revealed flag to false, so any edit hides what was
 * revealed.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class KnowledgeDraftChanged(
    private val draftState: MutableState<String>,
    private val revealedState: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(input: String) {
        draftState.value = input
        revealedState.value = false
    }
}

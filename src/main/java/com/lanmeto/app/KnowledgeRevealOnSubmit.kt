/*
 * Sets the shared revealed flag to true on every call, whatever its current value.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class KnowledgeRevealOnSubmit(
    private val revealedState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        revealedState.value = true
    }
}

/*
 * Zero-argument callback that sets the reveal state to true; repeat calls leave it true.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class SetRevealTrue(private val reveal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        reveal.value = true
    }
}

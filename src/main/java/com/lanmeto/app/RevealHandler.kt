/*
 * Click callback that sets the checked flag to true.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class RevealHandler(
    private val checked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        checked.value = true
    }
}

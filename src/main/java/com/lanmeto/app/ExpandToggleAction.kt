/*
 * Invoking sets the shared expanded slot to this key, or to null if it already holds it.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class ExpandToggleAction(
    private val key: String,
    private val expanded: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == key) null else key
    }
}

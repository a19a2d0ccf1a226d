/*
 * Change callback that stores each edited draft and clears the checked flag, forcing a fresh
 * comparison.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableState

internal class AnswerChangeHandler(
    private val draft: MutableState<String>,
    private val checked: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        draft.value = it
        checked.value = false
    }
}

/*
 * Folds the three flags into one background result: retry outranks failed, and with neither set
 * the result is DONE.
 */
package com.lanmeto.app

internal data class DeliveryOutcome(
    val changed: Boolean = false,
    val retry: Boolean = false,
    val failed: Boolean = false,
) {
    val result: BackgroundResult
        get() = when {
            retry -> BackgroundResult.RETRY
            failed -> BackgroundResult.FAILED
            else -> BackgroundResult.DONE
        }
}

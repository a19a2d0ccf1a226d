/*
 * Immutable update snapshot; AppUpdates sets progress only as a 0–100 percentage.
 */
package com.lanmeto.app

internal data class AppUpdateState(
    val phase: AppUpdatePhase = AppUpdatePhase.IDLE,
    val release: AppRelease? = null,
    val progress: Int = 0,
    val message: String = ""
)

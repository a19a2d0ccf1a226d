/*
 * Stages of the update flow that AppUpdates publishes through AppUpdateState.
 */
package com.lanmeto.app

internal enum class AppUpdatePhase {
    IDLE, CHECKING, AVAILABLE, DOWNLOADING, VERIFYING, READY, ERROR
}

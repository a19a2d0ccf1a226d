/*
 * Immutable value grouping a server time with wall, elapsed and boot readings.
 */
package com.lanmeto.app

internal data class OfflineAnchor(
    val serverTime: Long,
    val wall: Long,
    val elapsed: Long,
    val boot: Int,
)

/*
 * Holds a verified permit's validity window and positive revision number.
 */
package com.lanmeto.app

/**
 * issuedAt and expiresAt are epoch milliseconds, converted from the token's seconds.
 */
data class OfflinePermit(val issuedAt: Long, val expiresAt: Long, val revision: Int)

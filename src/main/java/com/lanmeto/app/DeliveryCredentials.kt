/*
 * Holds a delivery token together with its expiry time as a Long.
 */
package com.lanmeto.app

internal data class DeliveryCredentials(val token: String, val expiresAt: Long)

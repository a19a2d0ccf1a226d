/*
 * Pairs a sync state with credentials, which parseDeliverySync sets only for READY.
 */
package com.lanmeto.app

internal data class DeliverySyncResult(
    val state: DeliverySyncState,
    val credentials: DeliveryCredentials? = null,
)

/*
 * Turns a delivery sync JSON reply into a sync state, and hands out credentials only when access
 * is active and the reply passes every check.
 */
package com.lanmeto.app

import java.time.Instant

import org.json.JSONObject

const val DELIVERY_API = "https://lesson-delivery.example/functions/v1/lesson-delivery"

internal fun parseDeliverySync(value: JSONObject?, now: Long): DeliverySyncResult {
    // The state is null only for a null reply or a missing access object; the check below turns a
    // null reply into RETRY.
    when (value?.optJSONObject("access")?.optString("state")) {
        "none" -> return DeliverySyncResult(DeliverySyncState.NONE)
        "scheduled" -> return DeliverySyncResult(DeliverySyncState.SCHEDULED)
        "expired" -> return DeliverySyncResult(DeliverySyncState.EXPIRED)
        "revoked" -> return DeliverySyncResult(DeliverySyncState.REVOKED)
        null, "active" -> Unit
        else -> return DeliverySyncResult(DeliverySyncState.RETRY)
    }
    return runCatching {
        // A null reply or any error field fails here, and getOrElse maps every such failure to
        // RETRY.
        require(value != null && !value.has("error"))
        val token = value.getString("token")
        require(
            value.getString("apiUrl") == DELIVERY_API &&
                token.matches(Regex("[a-f0-9]{64}")),
        )
        val expires = Instant.parse(value.getString("expiresAt")).toEpochMilli()
        // Credentials that are already due, such as expires equal to now, are rejected as RETRY.
        require(expires > now)
        DeliverySyncResult(DeliverySyncState.READY, DeliveryCredentials(token, expires))
    }.getOrElse { DeliverySyncResult(DeliverySyncState.RETRY) }
}

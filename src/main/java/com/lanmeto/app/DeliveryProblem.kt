/*
 * Lists the kinds of delivery problem; the enum carries no data or behavior.
 */
package com.lanmeto.app

internal enum class DeliveryProblem {
    ACCOUNT,
    EXPIRED,
    REVOKED,
    NO_ACCESS,
    NETWORK,
    SERVER,
    LINK,
    PACKAGE,
    STORAGE,
}

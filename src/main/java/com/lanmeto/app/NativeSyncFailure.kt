/*
 * Exception that keeps a failed sync request's HTTP status alongside its message.
 */
package com.lanmeto.app

internal class NativeSyncFailure(val status: Int, message: String) : Exception(message)

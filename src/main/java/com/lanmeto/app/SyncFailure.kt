/*
 * Wraps a SyncIssue in an exception whose message is the issue's message.
 */
package com.lanmeto.app

internal class SyncFailure(val issue: SyncIssue) : IllegalArgumentException(issue.message)

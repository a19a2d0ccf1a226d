package com.lanmeto.app

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Keys under which a pending sync session is stored. */
internal val pendingSyncKeys = listOf(
    "pending_nonce",
    "pending_since",
    "pending_private_iv",
    "pending_private",
    "pending_upload",
    "pending_content_stamp",
)

/** Returns the nonce if it is well formed and its session started no more than 30 minutes ago. */
internal fun validateSyncSession(
    nonce: String?,
    started: Long,
    now: Long,
): String =
    if (nonce?.matches(Regex("[a-f0-9]{64}")) != true) {
        throw SyncFailure(SyncIssue.CLOSED)
    } else if (started <= 0L || now < started || started < now - 1_800_000L) {
        throw SyncFailure(SyncIssue.EXPIRED)
    } else nonce

/** Rejects a blank or overlong account, or one that differs from an already known account. */
internal fun validateSyncedAccount(previous: String, incoming: String) {
    if (incoming.isBlank() || incoming.length > 200) {
        throw SyncFailure(SyncIssue.REPLY)
    }
    // A blank previous account accepts any incoming account.
    if (previous.isNotBlank() && previous != incoming) {
        throw SyncFailure(SyncIssue.ACCOUNT)
    }
}

/** Hex SHA-256 of a base64url reply, used to recognize a reply that was already applied. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun syncReplyFingerprint(encoded: String): String {
    // Rejects empty or over-260_000-character input and anything outside the base64url alphabet,
    // including padding.
    if (encoded.length !in 1..260_000 || !encoded.matches(Regex("[A-Za-z0-9_-]+"))) {
        throw SyncFailure(SyncIssue.REPLY)
    }
    return MessageDigest.getInstance("SHA-256")
        .digest(encoded.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * A reply matching the last applied hash needs no pending session;
 * otherwise the pending session must still be valid.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun validateSyncReturn(
    encoded: String?,
    lastAppliedHash: String?,
    pendingNonce: String?,
    started: Long,
    now: Long,
): SyncReturnSession {
    val replyHash = encoded?.let(::syncReplyFingerprint)
    // A null reply never counts as applied, even when no hash has been stored.
    if (replyHash != null && replyHash == lastAppliedHash) {
        return SyncReturnSession(null, replyHash, alreadyApplied = true)
    }
    // Checked only after the hash match, so resending an applied reply succeeds after its session
    // has expired.
    val nonce = validateSyncSession(
        pendingNonce,
        started,
        now,
    )
    return SyncReturnSession(nonce, replyHash, false)
}

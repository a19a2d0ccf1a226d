package com.lanmeto.app

/** Outcome of checking a returned sync reply: the pending nonce, the reply hash and whether it was already applied. */
internal data class SyncReturnSession(
    val nonce: String?,
    val replyHash: String?,
    val alreadyApplied: Boolean,
)

/*
 * Records content signature entries from a course's progress changes in a versioned JSON stamp,
 * then checks a stamp against installed values, throwing SyncFailure when the stamp is missing,
 * malformed or mismatched.
 */
package com.lanmeto.app

import org.json.JSONObject

val courseProgressLock = Any()

internal fun syncContentStamp(content: CourseContent): String = JSONObject().put("version", 1).put(
    "signatures",
    JSONObject(packageProgressChanges(emptyMap(), content, 0L).filterKeys(String::contentMarker)),
).toString()

internal fun validateSyncContent(stamp: String?, installed: Map<String, Any?>) {
    if (stamp == null) throw SyncFailure(SyncIssue.CLOSED)
    val signatures = try {
        val root = JSONObject(stamp)
        require(root.getInt("version") == 1)
        root.getJSONObject("signatures").also { values ->
            require(values.length() <= 20_000)
            values.keys().forEach { require(it.contentMarker() && values.get(it) is String) }
        }
    } catch (e: Exception) {
        // Bad JSON, a wrong version, more than 20,000 entries or a non-string value all report
        // REPLY.
        throw SyncFailure(SyncIssue.REPLY)
    }
    // Only stamp keys are compared, so a stamp key absent from installed reads null and
    // mismatches.
    if (signatures.keys().asSequence().any { installed[it] != signatures.getString(it) }) {
        throw SyncFailure(SyncIssue.CONTENT_CHANGED)
    }
}

private fun String.contentMarker(): Boolean =
    startsWith("content_signature_") || startsWith("content_signatures_")

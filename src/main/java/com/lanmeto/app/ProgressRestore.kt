/*
 * Plans a restore of synced progress into key-value preferences and commits it as a single map. An
 * incoming learning record is kept only when the local record is missing, unreadable or older.
 */
package com.lanmeto.app

import org.json.JSONObject

internal fun plannedProgressRestore(
    local: Map<String, Any?>,
    incoming: ProgressSnapshot,
): Map<String, Any> = buildMap {
    putAll(mergedSnapshotPreferences(local, incoming))
    incoming.records.forEach { (progressKey, remote) ->
        val preferenceKey = "learning_v1_" + canonicalLearningKey(progressKey)
        val existing = (local[preferenceKey] as? String)?.let {
            runCatching { LearningRecord.parse(JSONObject(it)) }.getOrNull()
        }
        // When the timestamps are equal, the local record is kept.
        if (existing == null || remote.updatedMs > existing.updatedMs) {
            put(preferenceKey, remote.json().toString())
        }
    }
}

internal fun restoreProgressAtomically(
    text: String,
    local: Map<String, Any?>,
    commit: (Map<String, Any>) -> Boolean,
): Int {
    val changes = plannedProgressRestore(local, parseProgressSnapshot(text))
    val stored = try {
        commit(changes)
    } catch (e: Exception) {
        false
    }
    // A thrown exception and a false return both end here.
    if (!stored) throw ProgressRestoreFailure()
    return changes.size
}

/*
 * Stores one learning record per key as JSON text in LearningStorage, and passes every key through
 * canonicalLearningKey so that variant spellings share one entry. record parses the stored text or
 * falls back to a fresh LearningRecord, and mark, answer and inherit build on it before writing
 * back through put. The injected clock stamps updatedMs, which restoreJson compares to keep the
 * newer record.
 */
package com.lanmeto.app

import org.json.JSONObject

internal class UnifiedProgress(
    private val storage: LearningStorage,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Both missing text and unparseable text yield a default record, so this never returns null.
    fun record(key: String): LearningRecord = storage.get(canonicalLearningKey(key))
        ?.let { raw -> runCatching { LearningRecord.parse(JSONObject(raw)) }.getOrNull() }
        ?: LearningRecord()

    fun put(key: String, value: LearningRecord) {
        storage.put(canonicalLearningKey(key), value.json().toString())
    }

    // Returns true even when the stored text fails to parse.
    fun contains(key: String): Boolean = storage.get(canonicalLearningKey(key)) != null

    /** Assigns one of three mastery states without changing exposure/review counts. */
    fun mark(key: String, mastery: Int) {
        val current = record(key)
        val now = clock()
        val next = mastery.coerceIn(0, 2)
        put(key, current.copy(
            mastery = next,
            dueMs = when (mastery) {
                1 -> now
                // Keeps any later due date that is already set; otherwise the record falls due one
                // day (86,400,000 ms) from now.
                2 -> maxOf(current.dueMs, now + 86_400_000L)
                else -> 0L
            },
            updatedMs = now
        ))
    }

    fun answer(key: String, correct: Boolean, example: CourseExample? = null) {
        val current = record(key)
        val now = clock()
        // Without an example, both the context and the source are empty strings.
        val context = example?.let { "${it.songId}:${lyricContextKey(it.line.es)}" }.orEmpty()
        val source = example?.songId.orEmpty()
        put(key, scheduledAnswer(current, correct, now, context, source))
    }

    fun inherit(key: String, value: LearningRecord) {
        if (!contains(key)) put(key, value)
    }

    /** Serialises every stored record into a backup document. */
    fun exportJson(): String {
        val records = JSONObject()
        // Keys are written as stored, and entries that fail to parse are exported as default
        // records.
        storage.keys().forEach { key -> records.put(key, record(key).json()) }
        return JSONObject().put("format", "aprende-progress").put("version", 1)
            .put("records", records).toString(2)
    }

    fun restoreJson(text: String): Int {
        var changed = 0
        parseProgressBackup(text).forEach { (key, incoming) ->
            // Older or equal records lose.
            if (!contains(key) || incoming.updatedMs > record(key).updatedMs) {
                put(key, incoming); changed++
            }
        }
        return changed
    }
}

/*
 * Converts learning progress between a preferences map and a JSON backup text, and merges a parsed
 * backup back into preferences. exportProgressSnapshot sorts preference keys into steps, grammar
 * question marks, playback bookmarks and exam fields, and appends them to the records JSON. It
 * then runs parseProgressSnapshot on its own output, so any entry that breaks the parse rules
 * makes export throw. parseProgressSnapshot checks keys, types and ranges strictly and throws on
 * bad data. mergedSnapshotPreferences returns only the preference entries whose values should
 * change.
 */
package com.lanmeto.app

import java.math.BigDecimal
import org.json.JSONObject

/**
 * records must be JSON object text. A key that matches several branches lands only in the first
 * one, and keys that match none are left out.
 */
internal fun exportProgressSnapshot(records: String, preferences: Map<String, Any?>): String {
    val root = JSONObject(records)
    val steps = JSONObject()
    val questions = JSONObject()
    val bookmarks = JSONObject()
    val exam = JSONObject()
    for ((key, value) in preferences) when {
        key.startsWith("done_stage_") -> steps.put(key, value)
        key.validQuestionMark() -> questions.put(key, value)
        // Bookmarks are re-serialized through PlaybackBookmark, and values it cannot parse are
        // dropped without error.
        key.startsWith("playback_") && value is String -> PlaybackBookmark.parse(value)?.let { bookmarks.put(key, JSONObject(it.json())) }
        key.examField() != null -> exam.put(key, value)
    }
    root.put("steps", steps).put("grammarQuestions", questions).put("bookmarks", bookmarks).put("exam", exam)
    // The last bookmark is also copied to a top-level field. The parser reads it back as a
    // fallback for both playback_last and the song's own key.
    bookmarks.optJSONObject("playback_last")?.let { root.put("playback", it) }
    // The exported text is parsed back so that an invalid backup is never produced.
    return root.toString(2).also(::parseProgressSnapshot)
}

internal fun parseProgressSnapshot(text: String): ProgressSnapshot {
    val records = parseProgressBackup(text)
    val root = JSONObject(text)
    // A missing section reads as empty. A section that is not an object, or that has more than
    // 20,000 entries, fails.
    fun section(name: String) = if (!root.has(name)) JSONObject()
        else (root.get(name) as? JSONObject ?: throw IllegalArgumentException("Некорректный раздел резервной копии: $name"))
            .also { require(it.length() <= 20_000) }
    fun booleans(name: String, valid: String.() -> Boolean): Map<String, Boolean> {
        val value = section(name)
        return value.keys().asSequence().associateWith { key ->
            require(key.valid() && value.get(key) is Boolean) { "Некорректная отметка: $key" }
            value.getBoolean(key)
        }
    }
    // "done_stage_" is 11 characters, so the length range demands a non-empty suffix.
    val steps = booleans("steps") { startsWith("done_stage_") && length in 12..240 }
    val questions = booleans("grammarQuestions", String::validQuestionMark)
    val bookmarks = buildMap {
        val value = section("bookmarks")
        for (key in value.keys()) {
            require(key.startsWith("playback_") && key.length in 10..240)
            val bookmark = PlaybackBookmark.parse(value.getJSONObject(key).toString()) ?: error("Некорректное место прослушивания")
            // The key must match the bookmark's own song, for example playback_7 only for songId
            // 7.
            require(key == "playback_last" || key == "playback_${bookmark.songId}") {
                "Место прослушивания относится к другой песне"
            }
            put(key, bookmark)
        }
        if (root.has("playback") && !root.isNull("playback")) {
            val bookmark = PlaybackBookmark.parse(root.getJSONObject("playback").toString()) ?: error("Некорректное место прослушивания")
            // putIfAbsent lets entries from the bookmarks section win over the top-level field.
            putIfAbsent("playback_last", bookmark)
            putIfAbsent("playback_${bookmark.songId}", bookmark)
        }
    }
    val exam = buildMap {
        val value = section("exam")
        for (key in value.keys()) {
            require(key.length <= 240)
            val item = value.get(key)
            // The key's kind picks the check. For example, exam_best must be an integer from -1 to
            // 1000.
            when (key.examField()) {
                "count" -> put(key, item.toStrictInt(1_000_000).toInt())
                "score" -> put(key, item.toStrictInt(1_000L, -1L).toInt())
                "time" -> put(key, item.toStrictInt(Long.MAX_VALUE))
                "boolean" -> {
                    require(item is Boolean)
                    put(key, item)
                }
                "history" -> {
                    require(item is String && item.length <= 120)
                    // Allows at most 12 non-blank items, each an integer from 0 to 1000. Empty
                    // items are skipped, so "5,,7" counts as two.
                    require(item.split(',').filter(String::isNotBlank).let { it.size <= 12 && it.all { d -> d.toIntOrNull() in 0..1_000 } })
                    put(key, item)
                }
                else -> error("Неизвестное поле проверки знаний: $key")
            }
        }
    }
    // Correct answers for a topic may not exceed attempts for the same suffix when both are
    // present.
    exam.forEach { (key, value) ->
        if (key.startsWith("exam_topic_correct_")) {
            (exam["exam_topic_attempts_${key.removePrefix("exam_topic_correct_")}"] as? Int)?.let {
                require(value as Int <= it) { "Верных ответов больше, чем попыток" }
            }
        }
    }
    // The last flag tells the merge whether a grammarQuestions section existed, even an empty one.
    return ProgressSnapshot(records, steps, questions, bookmarks, exam, root.has("grammarQuestions"))
}

internal fun mergedSnapshotPreferences(local: Map<String, Any?>, incoming: ProgressSnapshot): Map<String, Any> = buildMap {
    // Steps are only ever set to true and never cleared.
    incoming.steps.forEach { (key, value) -> if (value && local[key] != true) put(key, true) }
    if (incoming.questionMarksIncluded) {
        // A local mark in a topic the backup restores, but missing from the backup, is reset to
        // false.
        for (key in local.keys.filter(String::validQuestionMark)) {
            val topic = key.topicForQuestion()
            if ("grammar_$topic" in incoming.records && local.canRestoreQuestions(incoming, topic)) {
                val value = incoming.questionMarks[key] ?: false
                if (local[key] != value) put(key, value)
            }
        }
        incoming.questionMarks.forEach { (key, value) ->
            if (local.canRestoreQuestions(incoming, key.topicForQuestion()) && local[key] != value) put(key, value)
        }
    }
    // The incoming bookmark wins unless a parsable local one has an equal or later updatedMs.
    incoming.bookmarks.forEach { (key, value) ->
        if (PlaybackBookmark.parse(local[key] as? String)?.updatedMs?.let { it >= value.updatedMs } != true) put(key, value.json())
    }
    // A missing timestamp, or one that is not a Long, counts as 0.
    val incomingExamUpdate = incoming.exam["exam_updated_ms"] as? Long ?: 0L
    val localExamUpdate = local["exam_updated_ms"] as? Long ?: 0L
    incoming.exam.forEach { (key, value) ->
        val old = local[key]
        // Counters and the best score only grow; other fields follow the newer side.
        val result = when {
            key == "exam_best" || key == "exam_runs" || key.startsWith("exam_topic_correct_") || key.startsWith("exam_topic_attempts_") ->
                maxOf((old as? Int) ?: if (key == "exam_best") -1 else 0, value as Int)
            key == "exam_updated_ms" -> maxOf(localExamUpdate, incomingExamUpdate)
            // Other fields keep the local value when its timestamp is equal or newer.
            old != null && localExamUpdate >= incomingExamUpdate -> old
            else -> value
        }
        if (result != old) put(key, result)
    }
}

/**
 * For example, "grammar_q_past_tense_3" gives "past_tense".
 */
private fun String.topicForQuestion() = removePrefix("grammar_q_").substringBeforeLast('_')

/**
 * True when no local record exists or it fails to parse. Otherwise true only if the backup has a
 * record for the topic that is not older than the local one.
 */
private fun Map<String, Any?>.canRestoreQuestions(incoming: ProgressSnapshot, topic: String) =
    (this["learning_v1_grammar_$topic"] as? String)?.let { text ->
        runCatching { LearningRecord.parse(JSONObject(text)) }.getOrNull()
    }?.let { local -> incoming.records["grammar_$topic"]?.updatedMs.let { it != null && it >= local.updatedMs } } ?: true

/**
 * Accepts keys like grammar_q_verbs_12: a non-blank topic and an index from 0 to 1,000,000.
 */
private fun String.validQuestionMark(): Boolean {
    if (!startsWith("grammar_q_") || length > 240) return false
    val topicAndIndex = removePrefix("grammar_q_")
    return topicAndIndex.substringBeforeLast('_', "").isNotBlank() &&
        topicAndIndex.substringAfterLast('_').toIntOrNull() in 0..1_000_000
}

private fun String.examField(): String? = when {
    this == "exam_best" || this == "exam_last" -> "score"
    this == "exam_runs" -> "count"
    this == "exam_history" -> "history"
    this == "exam_updated_ms" -> "time"
    startsWith("exam_topic_correct_") && removePrefix("exam_topic_correct_").isNotBlank() -> "count"
    startsWith("exam_topic_attempts_") && removePrefix("exam_topic_attempts_").isNotBlank() -> "count"
    startsWith("exam_topic_last_") && removePrefix("exam_topic_last_").isNotBlank() -> "boolean"
    else -> null
}

private fun Any?.toStrictInt(max: Long, min: Long = 0L): Long {
    require(this is Number) { "Ожидается целое число" }
    // Parsing the number's text with BigDecimal accepts 3.0 as 3 but rejects 3.5 and values beyond
    // Long.
    val value = try { BigDecimal(toString()).longValueExact() } catch (_: ArithmeticException) {
        throw IllegalArgumentException("Ожидается целое число допустимого размера")
    }
    require(value in min..max) { "Некорректный счётчик прогресса" }
    return value
}

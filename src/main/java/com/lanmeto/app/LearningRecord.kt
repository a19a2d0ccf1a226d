/*
 * Holds one item's learning progress as an immutable value and round-trips it through JSON. json()
 * writes each field under its own name, and parse() reads the fields back and rejects out-of-range
 * values with require, which throws IllegalArgumentException.
 */
package com.lanmeto.app

import org.json.JSONObject

data class LearningRecord(
    val mastery: Int = 0,
    val attempts: Int = 0,
    val correct: Int = 0,
    val streak: Int = 0,
    val dueMs: Long = 0,
    val updatedMs: Long = 0,
    val mistakes: Int = 0,
    val lastContext: String = "",
    val lastSong: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("mastery", mastery).put("attempts", attempts).put("correct", correct)
        .put("streak", streak).put("dueMs", dueMs).put("updatedMs", updatedMs)
        .put("mistakes", mistakes).put("lastContext", lastContext).put("lastSong", lastSong)

    companion object {
        // Missing keys fall back to 0 or the empty string through optInt, optLong and optString,
        // so an empty object parses to the default record.
        fun parse(root: JSONObject): LearningRecord {
            val record = LearningRecord(
                mastery = root.optInt("mastery"), attempts = root.optInt("attempts"),
                correct = root.optInt("correct"), streak = root.optInt("streak"),
                dueMs = root.optLong("dueMs"), updatedMs = root.optLong("updatedMs"),
                mistakes = root.optInt("mistakes"), lastContext = root.optString("lastContext"),
                lastSong = root.optString("lastSong"),
            )
            require(record.mastery in 0..2)
            // correct may never exceed attempts: attempts 3 with correct 4 fails.
            require(record.attempts in 0..1_000_000 && record.correct in 0..record.attempts)
            require(record.streak in 0..6 && record.dueMs >= 0 && record.updatedMs >= 0)
            require(record.mistakes in 0..1_000_000)
            require(record.lastContext.length <= 200 && record.lastSong.length <= 200)
            return record
        }
    }
}

/*
 * Turns a song's saved playback position, speed, translation flag and update time into a JSON
 * string and reads it back. Parsing returns null instead of throwing when the text is missing or
 * invalid.
 */
package com.lanmeto.app

import org.json.JSONObject

data class PlaybackBookmark(
    val songId: String,
    val positionMs: Long,
    val speed: Float = 1f,
    val translation: Boolean = true,
    val updatedMs: Long = 0L,
) {
    fun json(): String = JSONObject()
        .put("songId", songId)
        .put("positionMs", positionMs)
        .put("speed", speed)
        .put("translation", translation)
        .put("updatedMs", updatedMs)
        .toString()

    companion object {
        // Null text gives null. Malformed JSON, a missing songId or positionMs, a blank or
        // over-200-character id, or a negative updatedMs makes runCatching return null.
        fun parse(text: String?): PlaybackBookmark? = text?.let {
            runCatching {
                val json = JSONObject(it)
                val songId = json.getString("songId")
                require(songId.isNotBlank() && songId.length <= 200)
                val updated = json.optLong("updatedMs", 0L)
                require(updated >= 0L)
                // Negative positions clamp to 0. A speed outside 0.5..1.5 falls back to 1, so a
                // stored 2.0 reads back as 1f.
                PlaybackBookmark(
                    songId = songId,
                    positionMs = json.getLong("positionMs").coerceAtLeast(0L),
                    speed = json.optDouble("speed", 1.0).toFloat().takeIf { value -> value in 0.5f..1.5f } ?: 1f,
                    translation = json.optBoolean("translation", true),
                    updatedMs = updated,
                )
            }.getOrNull()
        }
    }
}

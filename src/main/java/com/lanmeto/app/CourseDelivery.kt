package com.lanmeto.app

import org.json.JSONException
import org.json.JSONObject

/**
 * Any failed require, including a bad row or a repeated id, throws IllegalArgumentException rather
 * than JSONException and rejects the whole catalog.
 */
@Throws(JSONException::class)
internal fun parseDeliveryCatalog(text: String): List<DeliveryLesson> {
    require(text.length <= 1_000_000)
    val root = JSONObject(text)
    require(root.getString("format") == "aprende-catalog" && root.getInt("version") == 1)
    val rows = root.getJSONArray("lessons")
    require(rows.length() <= 1_000)
    val lessons = (0 until rows.length()).map {
        val row = rows.getJSONObject(it)
        // A missing title falls back to the lesson id and is cut to 160 characters.
        DeliveryLesson(
            row.getString("id"),
            row.getInt("revision"),
            row.getString("sha256"),
            row.getLong("bytes"),
            row.optString("title", row.getString("id")).take(160),
        ).also { lesson ->
            require(lesson.id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}")) && lesson.revision > 0)
            require(lesson.sha256.matches(Regex("[a-f0-9]{64}")) && lesson.bytes in 1..25_000_000)
        }
    }
    require(lessons.map { it.id }.distinct().size == lessons.size)
    return lessons
}

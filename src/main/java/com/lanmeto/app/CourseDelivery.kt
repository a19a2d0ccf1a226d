package com.lanmeto.app

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

object CourseDelivery {
    private val active = MutableStateFlow(false)

    /** True while lessons are being fetched. */
    val running: StateFlow<Boolean> = active

    /** Bumped with every new delivery token, so work queued for the old one ends. */
    fun epoch(context: Context): Long = ProgressCloud.preferences(context).getLong("delivery_epoch", 0L)

    /**
     * Stores the device registration: READY keeps the token encrypted, an access refusal is
     * recorded as the denial, RETRY keeps what is stored. The state's message is kept for the
     * access status.
     */
    internal fun saveConnection(context: Context, delivery: JSONObject): DeliverySyncState {
        val result = parseDeliverySync(delivery, System.currentTimeMillis())
        val edit = ProgressCloud.preferences(context).edit().putString("sync_delivery_message", result.state.message)
        result.credentials?.let {
            val (iv, token) = ProgressCloud.protect(it.token.toByteArray(Charsets.UTF_8))
            edit.putString("delivery_iv", iv).putString("delivery_token", token).putLong("delivery_epoch", epoch(context) + 1)
        }
        check(edit.commit())
        result.state.denial?.let { CourseAccess.deny(context, it) }
        return result.state
    }
}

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

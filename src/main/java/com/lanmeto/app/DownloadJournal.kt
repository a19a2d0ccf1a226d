/*
 * Keeps each account's lesson download progress as one JSON string under "downloads:<account>" in
 * a LearningStorage. catalog and update each read the whole list, change it and save it back,
 * holding this instance's lock. read rebuilds the lessons through parseDeliveryCatalog and pairs
 * them with their stored phase, byte count and message. downloadJournal backs a journal with
 * SharedPreferences.
 */
package com.lanmeto.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DownloadJournal(private val storage: LearningStorage, private val account: String) {
    private val key = "downloads:$account"

    // Any malformed or oversized stored journal yields an empty list.
    fun read(): List<LessonDownload> = runCatching {
        val raw = storage.get(key) ?: return emptyList()
        require(raw.length <= 1_000_000)
        val root = JSONObject(raw)
        // The saved envelope is parsed as a delivery catalog, and the i-th lesson is then paired
        // with the i-th raw row.
        val current = parseDeliveryCatalog(root.toString())
        val rawLessons = root.getJSONArray("lessons")
        current.mapIndexed { index, lesson ->
            val row = rawLessons.getJSONObject(index)
            // An unknown phase name or a received count outside 0..bytes throws, which discards
            // the whole journal. A blank message or the literal "null" written for JSONObject.NULL
            // counts as absent.
            LessonDownload(lesson, DownloadPhase.valueOf(row.getString("phase")), row.getLong("received"), row.optString("message").takeIf { it.isNotBlank() && it != "null" }?.take(450)).also { require(it.received in 0..lesson.bytes) }
        }
    }.getOrDefault(emptyList())

    private fun save(rows: List<LessonDownload>) {
        val lessons = rows.map {
            JSONObject()
                .put("id", it.lesson.id).put("title", it.lesson.title).put("revision", it.lesson.revision)
                .put("sha256", it.lesson.sha256).put("bytes", it.lesson.bytes).put("phase", it.phase.name)
                .put("received", it.received).put("message", it.message ?: JSONObject.NULL)
        }
        storage.put(key, JSONObject().put("format", "aprende-catalog").put("version", 1).put("lessons", JSONArray(lessons)).toString())
    }

    // Keeps progress of an unfinished download only while the lesson's revision, hash and size are unchanged.
    @Synchronized fun catalog(lessons: List<DeliveryLesson>, ready: Set<String>) {
        // Lessons missing from the new list are dropped. A row that was READY but is no longer in
        // ready starts over as a fresh LessonDownload.
        val old = read().associateBy { it.lesson.id }
        save(lessons.map { lesson ->
            if (lesson.id in ready) LessonDownload(lesson, DownloadPhase.READY, lesson.bytes)
            else old[lesson.id]?.takeIf { it.lesson.revision == lesson.revision && it.lesson.sha256 == lesson.sha256 && it.lesson.bytes == lesson.bytes && it.phase != DownloadPhase.READY }?.copy(lesson = lesson) ?: LessonDownload(lesson)
        })
    }

    @Synchronized fun update(id: String, phase: DownloadPhase, received: Long? = null, message: String? = null) {
        // A null received keeps the old count, and any count is clamped: 1500 of 1000 bytes gives
        // 1000. A null message clears the old one.
        save(read().map { if (it.lesson.id == id) it.copy(phase = phase, received = (received ?: it.received).coerceIn(0, it.lesson.bytes), message = message) else it })
    }
}

/**
 * Below one million bytes the size is rounded up to decimal KB (999999 gives "1000 КБ"). Larger
 * sizes use one decimal with a Russian comma (1500000 gives "1,5 МБ").
 */
fun downloadSize(bytes: Long): String = if (bytes < 1_000_000) "${(bytes.coerceAtLeast(0) + 999) / 1_000} КБ" else "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1_000_000.0)

fun downloadPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("lesson_downloads_v1", Context.MODE_PRIVATE)

fun downloadJournal(
    context: Context,
    user: String = ProgressCloud.preferences(context).getString("user_id", "").orEmpty(),
): DownloadJournal {
    val preferences = downloadPreferences(context)
    return DownloadJournal(
        object : LearningStorage {
            override fun get(key: String): String? = preferences.getString(key, null)
            override fun put(key: String, value: String) {
                // apply() updates the in-memory preferences at once, so the next get sees the
                // value.
                preferences.edit().putString(key, value).apply()
            }

            override fun keys(): Set<String> = preferences.all.keys
        },
        user,
    )
}

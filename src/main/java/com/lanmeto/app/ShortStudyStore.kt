/*
 * Keeps one short study session per account as JSON in LearningStorage; start, answer and next
 * each save the session they return, and read rebuilds and checks it. Any failed parse or check
 * makes read return null instead of a partial session.
 */
package com.lanmeto.app

import org.json.JSONObject
import java.util.UUID

class ShortStudyStore(private val storage: LearningStorage, private val account: () -> String = { "local" }) {
    private fun key() = "short-study:${account()}"
    fun read(): ShortStudySession? = runCatching {
        // Any require or JSON failure here throws inside runCatching, so read returns null.
        // Results are stored with item indices as string keys.
        storage.get(key())?.let { raw -> require(raw.length<30_000); val data=JSONObject(raw); val items=studyRows(data.getJSONArray("items")).map{row -> ShortStudyItem(row.getString("songId"),row.getString("taskId"),row.getString("signature"),row.getBoolean("review")).also{item -> require(item.songId.length in 1..80&&item.taskId.length in 1..160&&Regex("[a-f0-9]{24}").matches(item.signature))}}; val done=data.getJSONObject("results").let{json -> json.keys().asSequence().associate{it.toInt() to json.getBoolean(it)}}
            // The cursor may equal items.size, one past the last item.
            ShortStudySession(data.getString("id"),data.getString("mode"),items,data.getInt("cursor"),done,data.getLong("createdAt")).also { session -> require(Regex("[a-f0-9-]{36}").matches(session.id)&&session.mode in setOf("daily","mistakes")&&items.size<=8); require(session.cursor in 0..items.size&&done.keys.all{it in items.indices}) } }
    }.getOrNull()
    fun save(session: ShortStudySession) { storage.put(key(), session.json().toString()) }
    fun start(mode: String, items: List<ShortStudyItem>) = ShortStudySession(UUID.randomUUID().toString(), mode, items).also(::save)
    // The first answer at an index stands: with cursor 2 already answered true, a later false is
    // ignored and nothing is saved.
    fun answer(session: ShortStudySession, correct: Boolean): ShortStudySession = if(session.finished||session.cursor in session.results) session else session.copy(results=session.results+(session.cursor to correct)).also(::save)
    // The cursor is clamped: with 3 items, cursor 3 stays 3, but the session is still saved.
    fun next(session: ShortStudySession): ShortStudySession = session.copy(cursor=minOf(session.cursor+1,session.items.size)).also(::save)
}

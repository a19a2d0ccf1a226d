/*
 * Holds a study session's items and progress, with cursor counting items passed and results
 * mapping item index to right or wrong.
 */
package com.lanmeto.app

import org.json.JSONArray
import org.json.JSONObject

data class ShortStudySession(
    val id: String,
    val mode: String,
    val items: List<ShortStudyItem>,
    val cursor: Int = 0,
    val results: Map<Int, Boolean> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis()
) {
    val finished: Boolean get() = cursor >= items.size
    val correct: Int get() = results.count { it.value }
    /**
     * Indices below cursor that have no result count as skipped, e.g. cursor 3 with results for 0
     * and 2 gives 1.
     */
    val skipped: Int get() = cursor - results.keys.count { it < cursor }
    fun json() = JSONObject()
        .put("id", id).put("mode", mode).put("items", JSONArray(items.map { it.json() }))
        .put("cursor", cursor).put("createdAt", createdAt)
        .put("results", JSONObject().apply { results.forEach { (key, value) -> put(key.toString(), value) } })
}

/*
 * Points at one song task by id and signature, and flags whether it is a review.
 */
package com.lanmeto.app

import org.json.JSONObject

data class ShortStudyItem(
    val songId: String,
    val taskId: String,
    val signature: String,
    val review: Boolean
) {
    /**
     * Returns null unless a task has this id and signature and lists songId among its lessonIds.
     */
    fun task(tasks: List<SongPracticeTask>): SongPracticeTask? =
        tasks.firstOrNull { it.id == taskId && songId in it.lessonIds && it.signature == signature }
    fun json(): JSONObject = JSONObject()
        .put("songId", songId)
        .put("taskId", taskId)
        .put("signature", signature)
        .put("review", review)
}

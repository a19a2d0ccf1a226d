/*
 * Builds a short study list from practice tasks in three passes: stored reviews that still match a
 * known task, then tasks with recorded mistakes, then, in daily mode only, untried tasks song by
 * song. Picks go into an insertion-ordered map keyed by task id, so an earlier pass wins for a
 * task and the output follows pass order.
 */
package com.lanmeto.app

import org.json.JSONObject

fun buildShortStudy(
    songs: List<Song>,
    tasks: List<SongPracticeTask>,
    preferred: String,
    mode: String,
    record: (String) -> LearningRecord,
    reviews: List<JSONObject> = emptyList(),
    now: Long = System.currentTimeMillis()
): List<ShortStudyItem> {
    // Any mode other than these two throws IllegalArgumentException.
    require(mode in setOf("daily", "mistakes"))
    // The stable sort moves the preferred song to the front and keeps the others in their given
    // order.
    val order = songs.sortedWith(compareBy { if (it.id == preferred) 0 else 1 })
    val allowed = tasks.filter { task -> task.lessonIds.any { id -> songs.any { it.id == id } } }.distinctBy { it.id }
    val picked = linkedMapOf<String, ShortStudyItem>()
    fun add(task: SongPracticeTask, review: Boolean, candidate: String? = null) {
        // The candidate lesson is used only if the task covers it and it is a known song.
        // Otherwise the first covering song in order is used, and with none the task is skipped.
        val song = candidate.takeIf { it != null && it in task.lessonIds && songs.any { item -> item.id == it } }
            ?: order.firstOrNull { it.id in task.lessonIds }?.id ?: return
        picked.putIfAbsent(task.id, ShortStudyItem(song, task.id, task.signature, review))
    }
    // Only reviews whose task, lesson and fingerprint still match a known task are kept.
    val persistent = reviews.filter { review ->
        allowed.any { task ->
            task.id == review.optString("taskId") && review.optString("lessonId") in task.lessonIds &&
                "fp:${task.cloudFingerprint}" == review.optString("signature")
        }
    }
    val persistentIds = persistent.map { it.optString("taskId") }.toSet()
    // Takes at most five reviews with streak under 4, earliest dueAt first. Mistakes mode ignores
    // due time.
    persistent.filter { it.optInt("streak") < 4 && (mode == "mistakes" || it.optLong("dueAt") <= now) }
        .sortedBy { it.optLong("dueAt") }.take(5).forEach { review ->
            add(allowed.first { it.id == review.getString("taskId") }, true, review.getString("lessonId"))
        }
    allowed.filter { it.id !in persistentIds && record("task_${it.id}").let { step -> step.mistakes > 0 && (mode == "mistakes" || step.dueMs <= now) } }
        .sortedBy { record("task_${it.id}").dueMs }.forEach { task -> if (picked.size < 5) add(task, true) }
    if (mode == "daily") for (song in order) {
        allowed.filter { song.id in it.lessonIds && it.id !in persistentIds && record("task_${it.id}").attempts == 0 }
            .forEach { task -> if (picked.size < 8) add(task, false, song.id) }
    }
    return picked.values.toList()
}

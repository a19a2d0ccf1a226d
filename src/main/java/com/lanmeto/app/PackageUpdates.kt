/*
 * Keeps stored lesson progress consistent with changed course content, and swaps a prepared
 * package directory into place with a rollback backup. reconcileCourseProgress snapshots the whole
 * preference store under courseProgressLock and passes it to packageProgressChanges. It then
 * writes the returned map back in one commit, where a null value removes its key.
 * packageProgressChanges hashes song lines, exercises, grammar questions and goal tasks, and
 * resets learning records whose content hash changed. commitPreparedPackage parks an existing
 * lesson in a ".previous-" directory while renaming the stage in, and recoverPackageUpdates
 * resolves such directories left by an interrupted commit.
 */
package com.lanmeto.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal fun reconcileCourseProgress(context: Context, content: CourseContent) {
    synchronized(courseProgressLock) {
        val store = context.getSharedPreferences("lesson_progress_v07", Context.MODE_PRIVATE)
        // Holding the lock across read and write keeps other holders of courseProgressLock from
        // interleaving between the snapshot and the commit.
        val changes = packageProgressChanges(store.all, content, System.currentTimeMillis())
        if (changes.isNotEmpty()) {
            val transaction = store.edit()
            changes.forEach { (key, value) ->
                when (value) {
                    null -> transaction.remove(key)
                    is String -> transaction.putString(key, value)
                    is Boolean -> transaction.putBoolean(key, value)
                }
            }
            // commit() writes synchronously and reports failure, which error() turns into an
            // IllegalStateException.
            if (!transaction.commit()) {
                error("Не удалось сохранить прогресс обновлённого урока")
            }
        }
    }
}

// Restores lesson backups left behind by an interrupted package commit.
internal fun recoverPackageUpdates(root: File) {
    root.listFiles().orEmpty().filter { it.isDirectory && it.name.startsWith(".previous-") }.forEach { previous ->
        val id = previous.name.removePrefix(".previous-")
        // A backup whose id breaks the lesson-id pattern throws IllegalArgumentException, which
        // stops recovery of any later entries.
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}")))
        val destination = File(root, id)
        // An existing destination means the stage rename finished, so the backup is stale and is
        // deleted; otherwise the old lesson is renamed back.
        if (destination.exists()) {
            previous.deleteRecursively()
        } else {
            require(previous.renameTo(destination)) { "Не удалось восстановить предыдущий урок" }
        }
    }
}

internal fun commitPreparedPackage(stage: File, destination: File) {
    val previous = File(destination.parentFile, ".previous-${destination.name}")
    // A leftover backup means an unrecovered commit, so recoverPackageUpdates has to run before
    // another commit.
    require(
        !previous.exists()
    ) { "Не завершено предыдущее обновление урока" }
    val hadDestination = destination.exists()
    if (hadDestination) {
        require(
            destination.renameTo(previous)
        ) {
            "Не удалось подготовить обновление урока"
        }
    }
    // If the stage rename fails, the backup is renamed back before throwing, so the destination
    // again holds the old lesson.
    if (!stage.renameTo(destination)) {
        if (hadDestination) {
            require(previous.renameTo(destination)) { "Не удалось восстановить предыдущую версию урока" }
        }
        throw IllegalStateException("Не удалось сохранить урок")
    }
    if (previous.exists()) {
        previous.deleteRecursively()
    }
}

/**
 * Each value goes through lyricContextKey and into a JSON array before SHA-256, so ("ab","c") and
 * ("a","bc") hash differently.
 */
private fun contentSignature(vararg values: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(JSONArray(values.map(::lyricContextKey)).toString().toByteArray(Charsets.UTF_8))
        .hexDigest()

internal fun packageProgressChanges(
    previous: Map<String, Any?>,
    content: CourseContent,
    now: Long
): Map<String, Any?> {
    val changes = LinkedHashMap<String, Any?>()
    content.songs.forEach { song ->
        song.lines.forEachIndexed { index, line ->
            val lineId = line.id.takeIf { it > 0 } ?: index + 1
            val key = "content_signature_line:${song.id}:$lineId"
            val signature = contentSignature(line.es)
            val old = previous[key] as? String
            // A first-seen item with no stored signature only records its signature, while a
            // changed signature also replaces the learning record with a fresh one stamped now.
            if (old != null && old != signature) {
                changes["learning_v1_legacy_line:${song.id}:$lineId"] =
                    LearningRecord(updatedMs = now).json().toString()
            }
            if (old != signature) changes[key] = signature
        }
    }
    content.exerciseBank.forEach { exercise ->
        val key = "content_signature_task_${exercise.id}"
        val signature = contentSignature(exercise.ru, exercise.es)
        val old = previous[key] as? String
        if (old != null && old != signature) {
            changes["learning_v1_task_${exercise.id}"] = LearningRecord(updatedMs = now).json().toString()
        }
        if (old != signature) changes[key] = signature
    }
    // Grammar questions are tracked twice: a per-index task signature and a JSON array of all
    // signatures for the topic.
    parseCourseQuestions(content.text("grammar_lessons_v2.json")).groupBy { it.topicId }.forEach { (topic, questions) ->
        val key = "content_signatures_grammar_$topic"
        val signatures = questions.map { question ->
            contentSignature(question.question, question.answer, *question.options.toTypedArray())
        }
        val oldEncoded = previous[key] as? String
        signatures.forEachIndexed { index, signature ->
            val taskKey = "content_signature_task_grammar-$topic-$index"
            val oldSignature = previous[taskKey] as? String
            if (oldSignature != null && oldSignature != signature) {
                changes["learning_v1_task_grammar-$topic-$index"] = LearningRecord(updatedMs = now).json().toString()
            }
            if (oldSignature != signature) changes[taskKey] = signature
        }
        val old = oldEncoded?.let {
            // A malformed stored array counts as absent, which skips remapping the pass flags and
            // only stores the new array.
            runCatching { JSONArray(it) }.getOrNull()
        }
        if (old != null) {
            val oldSignatures = List(old.length()) { old.getString(it) }
            if (oldSignatures != signatures) {
                // Passed questions keep their state when they survive the update, wherever they moved.
                val retained = oldSignatures.mapIndexedNotNull { index, signature ->
                    signature.takeIf { previous["grammar_q_${topic}_$index"] == true }
                }.toSet()
                // Clears every flag across both lengths; for example, with 5 old and 3 new
                // questions, indices 0–4 are removed, then passed survivors are re-set.
                repeat(maxOf(old.length(), signatures.size)) { index ->
                    changes["grammar_q_${topic}_$index"] = null
                }
                signatures.forEachIndexed { index, signature ->
                    if (signature in retained) changes["grammar_q_${topic}_$index"] = true
                }
                val recordKey = "learning_v1_grammar_$topic"
                val record = (previous[recordKey] as? String)?.let { json ->
                    LearningRecord.parse(JSONObject(json))
                }
                // If any current question is new or was not passed before, mastery is capped at 1
                // and the streak restarts.
                if (record != null && signatures.any { it !in retained }) {
                    changes[recordKey] = record.copy(
                        mastery = minOf(record.mastery, 1),
                        streak = 0,
                        updatedMs = now
                    ).json().toString()
                }
            }
        }
        val encoded = JSONArray(signatures).toString()
        if (oldEncoded != encoded) changes[key] = encoded
    }
    content.goalTasks.forEach { task ->
        val key = "content_signature_task_${task.id}"
        val signature = contentSignature(task.prompt, task.answer, *(task.question?.options.orEmpty().toTypedArray()))
        val old = previous[key] as? String
        if (old != null && old != signature) {
            changes["learning_v1_task_${task.id}"] = LearningRecord(updatedMs = now).json().toString()
        }
        if (old != signature) changes[key] = signature
    }
    return changes
}

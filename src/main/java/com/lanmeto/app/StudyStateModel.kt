/*
 * Keeps an offline study state: a server snapshot of drafts, review records and a resume point,
 * plus a queue of local operations waiting to be sent and a list of draft conflicts. The draft,
 * review and resume methods add operations to the queue, and the read methods lay the queue over
 * the snapshot. first hands out the oldest queued operation, and receive applies the server's
 * reply to it: it either rebases later operations or moves a rejected draft into conflicts, which
 * resolve then settles. Each change writes the whole state as JSON through the persist callback,
 * and the constructor accepts that JSON back. All public methods are synchronized on the instance,
 * and the JSON they return is copied.
 */
package com.lanmeto.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StudyStateModel(raw: String? = null, private val persist: (String) -> Unit = {}) {
    // Server state. It starts at revision 0 with no resume point and no drafts or records, and
    // receive replaces it whole once it passes validateStudySnapshot.
    private var snapshot = JSONObject()
        .put("version", studyStateSchemaVersion).put("revision", 0).put("resumeVersion", 0)
        .put("resume", JSONObject.NULL)
        .put("drafts", JSONArray())
        .put("records", JSONArray())
    // Local operations in creation order, each with a unique id and a kind of draft, review or
    // resume. draft and resume replace an earlier entry for the same key or kind rather than
    // adding a second one.
    private var pending = mutableListOf<JSONObject>()
    // Drafts the server rejected, at most one per key. They stay out of the queue until resolve
    // re-queues or drops them.
    private var conflicts = mutableListOf<JSONObject>()

    init {
        raw?.let { value ->
            try {
                // Everything is parsed and checked into locals and assigned only at the end, so a
                // failure at any step leaves all three fields at their defaults rather than
                // half-restored.
                val saved = JSONObject(value)
                val nextSnapshot = saved.getJSONObject("snapshot")
                    .also(::validateStudySnapshot)
                val nextPending = studyRows(saved.optJSONArray("pending"))
                val nextConflicts = studyRows(saved.optJSONArray("conflicts"))
                // Same cap of 1,000 that draft, review and resume enforce before adding.
                require(nextPending.size <= 1_000 && nextConflicts.size <= 1_000)
                (nextPending + nextConflicts).forEach { op ->
                    require(
                        op.optString("kind") in setOf("draft", "resume", "review") &&
                            op.optString("id").isNotBlank()
                    )
                }
                snapshot = nextSnapshot
                pending = nextPending.toMutableList()
                conflicts = nextConflicts.toMutableList()
            } catch (ignored: Throwable) {
                // Invalid saved state is discarded and the empty defaults are kept.
            }
        }
    }

    // Deep copy by serializing and reparsing, so callers and the stored lists never share mutable
    // objects.
    private fun JSONObject.copy() = JSONObject(toString())

    // Identity of a draft, operation or record. The NUL separator keeps lesson "a" with task "bc"
    // apart from lesson "ab" with task "c".
    private fun JSONObject.key() = optString("lessonId") + "\u0000" + optString("taskId")

    // Finds the snapshot draft with the same key. It reads the current snapshot, so inside receive
    // it sees the state just received.
    private fun JSONObject.remote() =
        studyRows(snapshot.optJSONArray("drafts")).firstOrNull {
            it.key() == key()
        }

    // Writes snapshot, pending and conflicts in the same shape the constructor reads back.
    private fun save() {
        persist(
            JSONObject()
                .put("snapshot", snapshot)
                .put("pending", JSONArray(pending))
                .put("conflicts", JSONArray(conflicts))
                .toString()
        )
    }

    // Oldest queued operation, the one to send next; the caller passes it back to receive as sent.
    // The queue itself is not changed here.
    @Synchronized
    fun first(): JSONObject? = pending.firstOrNull()?.copy()

    // Each conflict gets the server's current answer for the same key as remoteAnswer, or null
    // when the snapshot has no draft for it.
    @Synchronized
    fun conflictList(): List<JSONObject> = conflicts.map {
        it.copy().put("remoteAnswer", it.remote()?.opt("answer") ?: JSONObject.NULL)
    }

    @Synchronized
    fun pendingCount() = pending.size

    @Synchronized
    fun answer(songId: String, task: SongPracticeTask): JSONObject? {
        val key = songId + "\u0000" + task.id
        // Newest local state wins: an open conflict first, then the latest queued draft, then the
        // snapshot draft.
        val answer = conflicts.lastOrNull { it.key() == key }
            ?: pending.lastOrNull { it.optString("kind") == "draft" && it.key() == key }
            ?: studyRows(snapshot.optJSONArray("drafts")).firstOrNull { it.key() == key }
        // An answer saved under a different fingerprint of the task yields null rather than
        // showing text written for another version of the task.
        return answer
            ?.takeIf { it.optString("signature") == "fp:${task.cloudFingerprint}" }
            ?.copy()
    }

    @Synchronized
    fun draft(songId: String, task: SongPracticeTask, answer: String?) {
        // Tasks without a cloud fingerprint are not tracked, and the call does nothing.
        val signature = task.cloudFingerprint ?: return
        // Matches the 20,000-character limit that validateStudySnapshot puts on snapshot answers.
        require(answer == null || answer.length <= 20_000)
        val operation = JSONObject()
            .put("kind", "draft")
            .put("lessonId", songId)
            .put("taskId", task.id)
            .put("signature", "fp:$signature")
            .put("answer", answer ?: JSONObject.NULL)
        // While a conflict is open for this key, edits go into the conflict itself and nothing is
        // queued, so resolve later sends the latest text.
        conflicts.firstOrNull { it.key() == operation.key() }?.let {
            it.put("answer", answer ?: JSONObject.NULL)
            it.put("signature", "fp:$signature")
            save()
            return
        }
        val previous = pending.firstOrNull {
            it.optString("kind") == "draft" && it.key() == operation.key()
        }
        // The base stays the version the first unsent edit was built on. Only when no draft is
        // queued does it come from the snapshot's recordVersion, or 0 for a draft the server
        // lacks.
        operation.put("id", UUID.randomUUID().toString())
            .put("baseDraftVersion", previous?.optLong("baseDraftVersion") ?: operation.remote()?.optLong("recordVersion") ?: 0L)
        // Replaces any earlier queued draft for this key, so only the latest answer is sent.
        pending.removeAll {
            it.optString("kind") == "draft" && it.key() == operation.key()
        }
        // Checked after the removal, so the queue holds at most 1,000 entries after the add.
        require(pending.size < 1_000)
        pending.add(operation)
        save()
    }

    @Synchronized
    fun reviewRecords(now: Long = System.currentTimeMillis()): List<JSONObject> {
        // Starts from copies of the snapshot records and applies each queued review in queue
        // order, so the result already includes reviews not yet sent.
        val records = studyRows(snapshot.optJSONArray("records"))
            .map { it.copy() }.toMutableList()
        pending.filter { it.optString("kind") == "review" }.forEach { answer ->
            val record = records.firstOrNull { it.key() == answer.key() }
            // A review built on a different recordVersion than the current projected one is
            // skipped. Each applied review raises the version by one, so reviews queued with bases
            // 0, 1 and 2 chain into versions 1, 2 and 3.
            if (answer.optLong("baseReviewVersion") != (record?.optLong("recordVersion") ?: 0L)) return@forEach
            val at = answer.optLong("createdAt", now)
            // A record saved under another task fingerprint counts as absent.
            val current = record?.takeIf {
                it.optString("signature") == answer.optString("signature")
            }
            // A correct answer before the record is due does not advance the streak.
            if (answer.getBoolean("correct") && current != null &&
                current.optInt("streak") > 0 && current.optLong("dueAt") > at) return@forEach
            // A wrong answer resets the streak to 0 and a first correct answer goes straight to 4.
            // Otherwise the streak rises by one, capped at 4.
            val streak = when {
                !answer.getBoolean("correct") -> 0
                current == null -> 4
                else -> (current.optInt("streak") + 1).coerceAtMost(4)
            }
            // Delay until the next review, by streak.
            val delay = when (streak) {
                // For example, streak 2 answered at time t gives dueAt t + 3 × 86,400,000 = t +
                // 259,200,000. Streak 0 waits 300,000, and streak 4 is due at once.
                0 -> 5 * 60_000L
                4 -> 0L
                else -> listOf(1L, 3L, 7L)[streak - 1] * 86_400_000L
            }
            // The record is rebuilt from the review operation with a version one higher, so the
            // next queued review for this key must carry that version as its base.
            records.removeAll { it.key() == answer.key() }
            records += answer.copy()
                .put("recordVersion", (record?.optLong("recordVersion") ?: 0L) + 1)
                .put("streak", streak)
                .put("dueAt", at + delay)
                .put("updatedAt", at)
        }
        return records
    }

    @Synchronized
    fun review(songId: String, task: SongPracticeTask, correct: Boolean) {
        val signature = task.cloudFingerprint ?: return
        val operation = JSONObject().put("id", UUID.randomUUID().toString())
            .put("kind", "review").put("lessonId", songId).put("taskId", task.id)
            .put("signature", "fp:$signature")
            .put("correct", correct)
            .put("createdAt", System.currentTimeMillis())
        // The base comes from the projection including queued reviews, so several offline reviews
        // in a row chain instead of all basing on the snapshot version.
        val record = reviewRecords().firstOrNull { it.key() == operation.key() }
        operation.put("baseReviewVersion", record?.optLong("recordVersion") ?: 0L)
        require(pending.size < 1_000)
        pending += operation
        save()
    }

    @Synchronized
    fun resume(point: JSONObject) {
        // At most one resume is queued. A replacement keeps the earlier entry's base, else it
        // takes the snapshot's resumeVersion.
        val previous = pending.firstOrNull { it.optString("kind") == "resume" }
        pending.removeAll { it.optString("kind") == "resume" }
        require(pending.size < 1_000)
        pending += JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "resume")
            .put("point", point.copy())
            .put("baseResumeVersion", previous?.optLong("baseResumeVersion") ?: snapshot.optLong("resumeVersion"))
        save()
    }

    // The queued point wins over the snapshot's; a JSON null resume in the snapshot yields null.
    @Synchronized
    fun resumePoint(): JSONObject? =
        (pending.lastOrNull { it.optString("kind") == "resume" }?.optJSONObject("point")
            ?: snapshot.optJSONObject("resume"))?.copy()

    @Synchronized
    fun receive(state: JSONObject, sent: JSONObject? = null, conflict: Boolean = false) {
        // Throws before any change if the state is invalid or older than the current revision;
        // equal revisions are accepted.
        validateStudySnapshot(state)
        require(state.getLong("revision") >= snapshot.getLong("revision"))
        // Set before the sent operation is handled, so remote() below reads versions from this
        // reply.
        snapshot = state.copy()
        if (sent != null) {
            // A rejected draft becomes a conflict holding the newest local text: an edit queued
            // after sending if there is one, else the sent draft. All queued drafts for that key
            // are then dropped.
            if (conflict && sent.getString("kind") == "draft") {
                val newer = pending.lastOrNull {
                    it.optString("kind") == "draft" && it.key() == sent.key()
                } ?: sent
                conflicts.removeAll { it.key() == sent.key() }; conflicts += newer.copy()
                pending.removeAll {
                    it.optString("kind") == "draft" && it.key() == sent.key()
                }
            } else {
                // Removes the sent operation by id; it may already be gone if draft or resume
                // replaced it while in flight. A rejected resume or review is simply dropped.
                pending.removeAll { it.optString("id") == sent.getString("id") }
                // After success, a replacement queued while the operation was in flight still
                // carries the old base, so it moves to the version just received. Queued reviews
                // are not rebased.
                if (!conflict) pending.filter { it.optString("kind") == sent.getString("kind") }.forEach {
                    if (sent.getString("kind") == "resume" &&
                        it.optLong("baseResumeVersion") == sent.optLong("baseResumeVersion")
                    ) it.put("baseResumeVersion", state.getLong("resumeVersion"))
                    if (sent.getString("kind") == "draft" && it.key() == sent.key() &&
                        it.optLong("baseDraftVersion") == sent.optLong("baseDraftVersion")
                    ) it.put("baseDraftVersion", sent.remote()?.optLong("recordVersion") ?: 0L)
                }
            }
        }
        save()
    }

    @Synchronized
    fun resolve(id: String, useLocal: Boolean) {
        // Unknown ids are ignored without saving.
        val conflict = conflicts.firstOrNull { it.getString("id") == id } ?: return
        conflicts.remove(conflict)
        // Keeping the local answer re-queues it under a new id, based on the remote's current
        // recordVersion. Otherwise the local text is dropped and the snapshot draft stays.
        if (useLocal) {
            pending += conflict.put("id", UUID.randomUUID().toString())
                .put("baseDraftVersion", conflict.remote()?.optLong("recordVersion") ?: 0L)
        }
        save()
    }
}

private const val studyStateSchemaVersion = 1
private const val studyStateSizeLimit = 750_000

/**
 * Throws on any violation: IllegalArgumentException from require, or an org.json exception for
 * missing or mistyped fields. The constructor catches these; receive lets them propagate.
 */
internal fun validateStudySnapshot(snapshot: JSONObject) {
    require(snapshot.getInt("version") == studyStateSchemaVersion)
    require(snapshot.getLong("revision") >= 0)
    require(snapshot.getLong("resumeVersion") >= 0)
    val drafts = studyRows(snapshot.optJSONArray("drafts"))
    require(drafts.size <= 2000)
    // Measured in UTF-8 bytes of the serialized snapshot.
    require(snapshot.toString().toByteArray().size <= studyStateSizeLimit)
    drafts.forEach { draft ->
        require(Regex("[-a-z0-9]{1,80}").matches(draft.getString("lessonId")))
        val task = draft.getString("taskId")
        require(task.length in 1..160)
        require(Regex("fp:[a-f0-9]{20}").matches(draft.getString("signature")))
        // Versions start at 1, since 0 is the base used for a draft or record the server does not
        // have yet.
        require(draft.getLong("recordVersion") > 0)
        require(draft.isNull("answer") || (draft.get("answer") is String && draft.getString("answer").length <= 20000))
    }

    snapshot.optJSONObject("resume")?.let { resume ->
        require(Regex("[-a-z0-9]{1,80}").matches(resume.getString("lessonId")))
        require(resume.getString("stage") in setOf("learn", "words", "grammar", "practice"))
        val position = resume.getDouble("position")
        require(position.isFinite() && position in 0.0..86_400_000.0)
        // Optional ids: null, or a non-empty string without characters below space
        listOf("taskId" to 160, "grammarId" to 160, "wordKey" to 240).forEach { (field, limit) ->
            require(resume.isNull(field) || (resume.get(field) is String && resume.getString(field).let { it.length in 1..limit && it.none { c -> c < ' ' } }))
        }
        resume.optJSONObject("fragment")?.let { fragment ->
            val start = fragment.getDouble("startMs")
            val end = fragment.getDouble("endMs")
            // A fragment must span at least 100 and end within the same 86,400,000 limit as
            // position.
            require(start.isFinite() && end.isFinite() && start >= 0 && end - start >= 100 && end <= 86_400_000)
        }
    }

    val records = studyRows(snapshot.optJSONArray("records"))
    require(records.size <= 3000)
    records.forEach { record ->
        require(Regex("[-a-z0-9]{1,80}").matches(record.getString("lessonId")))
        val task = record.getString("taskId")
        require(task.length in 1..160)
        val signature = record.getString("signature")
        // Record signatures are only length-checked, unlike the fixed fp: pattern for drafts.
        require(signature.length in 1..4000)
        val streak = record.getInt("streak")
        // Same 0 to 4 range that reviewRecords produces.
        require(streak in 0..4)
        require(record.getLong("recordVersion") > 0)
        require(record.getLong("dueAt") >= 0)
    }
}

/**
 * Returns the array's own objects, not copies, and throws if a row is not an object. A missing
 * array gives an empty list.
 */
fun studyRows(array: JSONArray?): List<JSONObject> = array?.let { rows -> List(rows.length()) { rows.getJSONObject(it) } } ?: emptyList()

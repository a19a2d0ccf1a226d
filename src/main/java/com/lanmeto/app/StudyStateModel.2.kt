package com.lanmeto.app

import org.json.JSONArray
import org.json.JSONObject

private const val studyStateSchemaVersion = 1
private const val studyStateSizeLimit = 750_000

/**
 * Throws IllegalArgumentException when a rule fails and JSONException when a required field is
 * missing or has the wrong type. It returns normally only if every check passes.
 */
internal fun validateStudySnapshot(snapshot: JSONObject) {
    require(snapshot.getInt("version") == studyStateSchemaVersion)
    require(snapshot.getLong("revision") >= 0)
    require(snapshot.getLong("resumeVersion") >= 0)
    val drafts = studyRows(snapshot.optJSONArray("drafts"))
    require(drafts.size <= 2000)
    // This counts the bytes of the whole serialized snapshot, so non-ASCII text weighs more than
    // its character count.
    require(snapshot.toString().toByteArray().size <= studyStateSizeLimit)
    drafts.forEach { draft ->
        require(Regex("[-a-z0-9]{1,80}").matches(draft.getString("lessonId")))
        val task = draft.getString("taskId")
        require(task.length in 1..160)
        require(Regex("fp:[a-f0-9]{20}").matches(draft.getString("signature")))
        require(draft.getLong("recordVersion") > 0)
        // A missing answer also passes, because isNull is true for an absent key. Numbers and
        // objects fail.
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
            // For example, a startMs of 1000 needs an endMs of at least 1100, and the end may not
            // go past 86 400 000.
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
        require(signature.length in 1..4000)
        val streak = record.getInt("streak")
        require(streak in 0..4)
        require(record.getLong("recordVersion") > 0)
        require(record.getLong("dueAt") >= 0)
    }
}

/**
 * A null array gives an empty list. Any element that is not an object throws.
 */
fun studyRows(array: JSONArray?): List<JSONObject> = array?.let { rows -> List(rows.length()) { rows.getJSONObject(it) } } ?: emptyList()

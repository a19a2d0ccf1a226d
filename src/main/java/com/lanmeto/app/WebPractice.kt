/*
 * Turns one song's JSON of web practice tasks into validated SongPracticeTask values, links them
 * to lyric sources in the CourseIndex, and merges them with legacy and goal tasks.
 * parseWebPractice checks each row with require, so one bad row rejects the whole song with
 * IllegalArgumentException. Each task carries a fingerprint from webTaskFingerprint, which hashes
 * its kind, prompt, answer and options quoted through jsQuote. canonicalPracticeTasks then lets
 * web tasks take over the lessons they name.
 */
package com.lanmeto.app

import java.security.MessageDigest
import org.json.JSONObject

/** Quotes [text] as a JSON string literal. */
private fun jsQuote(text: String): String = buildString {
    append('"')
    text.forEach { ch ->
        when (ch) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            in '\u0000'..'\u001F' -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
    }
    append('"')
}

/**
 * First 20 hex digits of the SHA-256 of the JSON array
 * [kind, prompt, answer, options] of a task row.
 */
fun webTaskFingerprint(row: JSONObject): String {
    // Missing or non-array options become a bare null, so a phrase row hashes as
    // ["phrase","p","a",null].
    val options = row.optJSONArray("options")?.let { array ->
        (0 until array.length()).joinToString(",", "[", "]") { index ->
            jsQuote(array.getString(index))
        }
    } ?: "null"
    val canonical = listOf(
        jsQuote(row.getString("kind")),
        jsQuote(row.getString("prompt")),
        jsQuote(row.getString("answer")),
        options,
    ).joinToString(",", "[", "]")
    // Each byte is masked to 0..255 and written as two hex digits, which gives 64 characters; only
    // the first 20 (80 bits) are kept.
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        .take(20)
}

/** Parses and validates the web practice tasks of one song. */
fun parseWebPractice(text: String, index: CourseIndex): List<SongPracticeTask> {
    val root = JSONObject(text)
    val songId = root.getString("id")
    // A song id missing from index.songs makes indexOfFirst return -1, and the require fails.
    val songIndex = index.songs.indexOfFirst { it.id == songId }.also {
        require(it >= 0)
    }
    val rows = root.getJSONArray("tasks")
    // More than 1000 rows are rejected before any row is parsed.
    require(rows.length() <= 1000)
    // After the loop, task ids that repeat across rows fail the final require.
    return buildList(rows.length()) {
        for (n in 0 until rows.length()) {
            val row = rows.getJSONObject(n)
            val taskId = row.getString("id")
            val kind = row.getString("kind")
            require(taskId.isNotBlank() && taskId.length <= 160 && kind in setOf("phrase", "choice"))
            // If sourceLineId is present, it must be an integer, or getInt throws.
            val sourceId = row.takeIf { it.has("sourceLineId") }?.getInt("sourceLineId")
            // Refs are the deduplicated grammarRefs plus a non-blank topic, since optString gives
            // an empty string when topic is missing.
            val refs = row.optJSONArray("grammarRefs")
                ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                .orEmpty() + listOfNotNull(row.optString("topic").takeIf { it.isNotBlank() })
            // With sourceLineId, the only candidate is that line of this song as returned by
            // index.at, and a null result leaves the list empty. Without it, every example of the
            // song whose lyric context key matches the answer's key is used.
            val sources = sourceId?.let { id ->
                listOfNotNull(index.at(songIndex, index.songs[songIndex].lines.indexOfFirst { it.id == id }))
            } ?: index.examples.filter {
                it.songId == songId && lyricContextKey(it.line.es) ==
                    lyricContextKey(row.getString("answer"))
            }
            // An unresolved sourceLineId fails here, but an unmatched answer without one only
            // leaves sources empty.
            require(sourceId == null || sources.isNotEmpty())
            val phrase = if (kind == "phrase") Exercise(
                row.getString("prompt"), row.getString("answer"), row.optString("hint"),
                row.optString("explanation"), taskId, refs, index.analyseTextWords(row.getString("answer")),
                sources, setOf(songId),
            ) else null
            val question = if (kind == "choice") {
                val choiceText = row.getJSONArray("options").let { a ->
                    (0 until a.length()).map(a::getString).also {
                        // For example, ["sí","no"] with answer "no" passes, while ["sí","sí"] or
                        // an answer outside the list fails.
                        require(it.size in 2..8 && it.distinct().size == it.size &&
                            row.getString("answer") in it)
                    }
                }
                CourseQuestion(
                    taskId,
                    row.optString("topic", refs.firstOrNull().orEmpty()),
                    row.getString("prompt"),
                    choiceText,
                    row.getString("answer"),
                    row.optString("explanation"),
                )
            } else null
            add(SongPracticeTask(
                id = taskId,
                lessonIds = setOf(songId),
                phrase = phrase,
                question = question,
                sources = sources,
                goal = row.optString("goal").takeIf {
                    // Missing, empty or unknown goals, and "all", become null.
                    it in practiceGoals.keys && it != "all"
                },
                explicitGrammarRefs = refs,
                cloudFingerprint = webTaskFingerprint(row),
                sourceLineId = sourceId,
            ))
        }
    }.also { require(it.map(SongPracticeTask::id).distinct().size == it.size) }
}

/**
 * Web tasks own their lessons; legacy and goal tasks keep only the lessons
 * that no web task covers and are dropped when none remain.
 */
fun canonicalPracticeTasks(
    index: CourseIndex,
    exercises: List<Exercise>,
    questions: List<CourseQuestion>,
    content: CourseContent?,
): List<SongPracticeTask> {
    val web = content?.webTasks.orEmpty()
    // These are the lessons that at least one web task covers.
    val owners = web.flatMap { it.lessonIds }.toSet()
    val legacy = songPracticeTasks(index, exercises, questions) + content?.goalTasks.orEmpty()
    // For example, a legacy task with lessons {a,b} keeps only {a} when a web task owns b, and a
    // task with only {b} is dropped. Web tasks are appended unchanged.
    return legacy
        .map { it.copy(lessonIds = it.lessonIds - owners) }
        .filter { it.lessonIds.isNotEmpty() } + web
}

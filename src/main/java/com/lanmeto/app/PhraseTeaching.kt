/*
 * Parses optional JSON into the teaching data for a phrase, filters a streaming links object down
 * to allowed https URLs, and selects the practice tasks for one song line. Before matching tasks,
 * phrasePracticeTasks widens the line's context to lines with the same lyric key.
 */
package com.lanmeto.app

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class PhraseTeaching(
    val insight: String,
    val chunks: List<TeachingChunk>,
    val everyday: List<TeachingExample>,
    val contextLineIds: Set<Int>,
    val grammarRefs: Set<String>,
    val note: TeachingNote?,
    val trap: TeachingNote?,
    val meanings: Map<String, Pair<String, String>>,
    val forms: List<Triple<String, String, String>>,
)

/**
 * Returns null only for a null object; a missing required key such as insight, es or ru throws
 * rather than being skipped.
 */
fun parsePhraseTeaching(value: JSONObject?): PhraseTeaching? {
    value ?: return null
    val meanings = value.optJSONObject("wordMeanings")
    return PhraseTeaching(
        value.getString("insight"),
        parsePhraseTeachingRows(value, "chunks").map {
            TeachingChunk(it.getString("es"), it.getString("ru"), it.optString("role"))
        },
        parsePhraseTeachingRows(value, "everyday").map {
            TeachingExample(it.getString("es"), it.getString("ru"))
        },
        value.optJSONArray("contextLineIds")
            ?.let { rows -> (0 until rows.length()).map { rows.getInt(it) }.toSet() }.orEmpty(),
        parsePhraseTeachingStrings(value, "grammarRefs"),
        value.optJSONObject("note")?.let {
            TeachingNote(it.getString("title"), it.getString("standardEs"), it.getString("explanation"))
        },
        value.optJSONObject("trap")?.let {
            // A trap reuses TeachingNote with a fixed title, putting its correct form in the
            // standardEs slot.
            TeachingNote("Обрати внимание", it.getString("correct"), it.getString("explanation"))
        },
        meanings?.keys()?.asSequence()?.associateWith {
            val row = meanings.getJSONObject(it)
            row.getString("meaning") to row.optString("note")
        }.orEmpty(),
        parsePhraseTeachingRows(value, "forms").map {
            Triple(it.getString("surface"), it.getString("lemma"), it.getString("label"))
        },
    )
}

// Reads an optional array of objects, refusing arrays longer than 100 entries.
private fun parsePhraseTeachingRows(value: JSONObject, name: String): List<JSONObject> {
    val rows = value.optJSONArray(name) ?: return emptyList()
    // A longer array throws IllegalArgumentException, which parsePhraseTeaching does not catch.
    require(rows.length() <= 100)
    return (0 until rows.length()).map(rows::getJSONObject)
}

/**
 * Duplicates collapse in the set, and this reader has no length cap.
 */
private fun parsePhraseTeachingStrings(value: JSONObject, name: String): Set<String> {
    val rows = value.optJSONArray(name) ?: return emptySet()
    return (0 until rows.length()).map(rows::getString).toSet()
}

// Keeps only https links without user info or explicit port that point at a known host of each service.
fun safeStreamingLinks(value: JSONObject?): Map<String, String> {
    value ?: return emptyMap()
    return listOf(
        Triple("youtubeMusic", "YouTube Music", setOf("music.youtube.com")),
        Triple("spotify", "Spotify", setOf("open.spotify.com")),
        Triple("appleMusic", "Apple Music", setOf("music.apple.com")),
        Triple("youtubeVideo", "YouTube · видео", setOf("youtube.com", "www.youtube.com", "youtu.be")),
    ).mapNotNull { (key, label, hosts) ->
        value.optString(key).trim().let { link ->
            runCatching {
                // A missing key gives an empty string whose scheme is not https, and malformed
                // links throw inside runCatching, so both are dropped.
                val uri = URI(link)
                uri.scheme == "https" &&
                    uri.host?.lowercase(Locale.ROOT) in hosts &&
                    uri.userInfo == null &&
                    uri.port == -1
            }.takeIf { it.getOrDefault(false) }?.let { label to link }
        }
    }.toMap()
}

fun phrasePracticeTasks(
    tasks: List<SongPracticeTask>,
    song: Song,
    line: Line,
): List<SongPracticeTask> {
    val lineIds = line.study?.contextLineIds.orEmpty() + line.id
    val contextIds = lineIds.toMutableSet()
    // Also include every line whose lyric text repeats one of the context lines.
    song.lines.filter { it.id in contextIds }
        .map { lyricContextKey(it.es) }
        .toSet()
        .let { keys -> song.lines.filter { lyricContextKey(it.es) in keys } }
        .forEach { contextIds += it.id }
    // Tasks with a source line must hit a context id; others need a phrase and either a matching
    // trimmed prompt or the same lyric key.
    return practiceTaskForSong(tasks, song.id).filter {
        if (it.sourceLineId != null) it.sourceLineId in contextIds
        else it.phrase != null &&
            (it.prompt.trim() == line.ru.trim() ||
                lyricContextKey(it.answer) == lyricContextKey(line.es))
    }
}

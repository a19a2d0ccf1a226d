/*
 * Converts CourseContent to a JSON string and back. encodeCourseSnapshot walks the songs, their
 * lines and each line's optional teaching, then the exercise bank and the text map, and writes
 * nullable values as JSON null. decodeCourseSnapshot reads the same keys back and hands study
 * blocks and exercise rows to parsePhraseTeaching and parseExerciseRows. It then checks the
 * result, so any missing key, wrong type or failed check throws instead of returning partial
 * content.
 */
package com.lanmeto.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists every element in index order; getJSONObject throws if any element is not an object.
 */
private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

/**
 * A missing key throws here rather than giving an empty list.
 */
private fun JSONObject.strings(key: String) = getJSONArray(key).let { array ->
    List(array.length()) { array.getString(it) }
}

/**
 * Pairs each key of the object with its string value; an empty object gives an empty map.
 */
private fun JSONObject.stringMap() =
    keys().asSequence().associateWith { getString(it) }

private fun encodeNote(value: TeachingNote) = JSONObject()
    .put("title", value.title)
    .put("standardEs", value.standard)
    .put("explanation", value.explanation)

/**
 * A missing note or trap is written as JSONObject.NULL, so the key is still present. Each form
 * triple is written as surface, lemma and label, in that order.
 */
private fun encodeTeaching(value: PhraseTeaching) = JSONObject()
    .put("insight", value.insight)
    .put("chunks", JSONArray(value.chunks.map { chunk ->
        JSONObject().put("es", chunk.es).put("ru", chunk.ru).put("role", chunk.role)
    }))
    .put("everyday", JSONArray(value.everyday.map { example ->
        JSONObject().put("es", example.es).put("ru", example.ru)
    }))
    .put("contextLineIds", JSONArray(value.contextLineIds.toList()))
    .put("grammarRefs", JSONArray(value.grammarRefs.toList()))
    .put("note", value.note?.let(::encodeNote) ?: JSONObject.NULL)
    .put("trap", value.trap?.let { trap ->
        JSONObject().put("correct", trap.standard).put("explanation", trap.explanation)
    } ?: JSONObject.NULL)
    .put("wordMeanings", JSONObject().apply {
        // Each word maps to an object whose meaning comes from the pair's first value and whose
        // note comes from its second.
        value.meanings.forEach { (word, meaning) ->
            put(word, JSONObject().put("meaning", meaning.first).put("note", meaning.second))
        }
    })
    .put("forms", JSONArray(value.forms.map { form ->
        JSONObject().put("surface", form.first).put("lemma", form.second).put("label", form.third)
    }))

fun encodeCourseSnapshot(content: CourseContent): String {
    // startMs, endMs and learningScore are written as JSONObject.NULL when absent, which matches
    // the isNull checks in decodeCourseSnapshot.
    val songs = content.songs.map { song -> JSONObject()
        .put("title", song.title).put("level", song.level).put("id", song.id)
        .put("artist", song.artist).put("audioAsset", song.audioAsset)
        .put("lessonAsset", song.lessonAsset).put("coverResource", song.coverResource)
        .put("exerciseAssets", JSONArray(song.exerciseAssets))
        .put("audioUri", song.audioUri).put("coverFile", song.coverFile)
        .put("number", song.number)
        .put("learningScore", song.learningScore ?: JSONObject.NULL)
        .put("links", JSONObject(song.links))
        .put("lines", JSONArray(song.lines.map { line -> JSONObject()
            .put("startMs", line.startMs ?: JSONObject.NULL)
            .put("endMs", line.endMs ?: JSONObject.NULL)
            .put("section", line.section).put("es", line.es).put("ru", line.ru)
            .put("explanation", line.explanation)
            .put("grammarRefs", JSONArray(line.grammarRefs)).put("id", line.id)
            .put("study", line.study?.let(::encodeTeaching) ?: JSONObject.NULL) }))
    }
    val exercises = content.exerciseBank.map { exercise -> JSONObject()
        .put("ru", exercise.ru).put("es", exercise.es).put("hint", exercise.hint)
        .put("explanation", exercise.explanation).put("id", exercise.id)
        .put("grammarRefs", JSONArray(exercise.grammarRefs.toList()))
        .put("wordKeys", JSONArray(exercise.wordKeys.toList()))
        .put("lessonIds", JSONArray(exercise.lessonIds.toList())) }
    // texts is copied into an object key by key and comes back through stringMap on decode.
    return JSONObject().put("songs", JSONArray(songs)).put("exercises", JSONArray(exercises))
        .put("texts", JSONObject(content.texts)).toString()
}

/**
 * Song and Line are built by position, so the argument order here must follow their constructors,
 * not the key order used when encoding. For example, a line's endMs comes seventh, after
 * grammarRefs.
 */
fun decodeCourseSnapshot(raw: String): CourseContent {
    val root = JSONObject(raw)
    val songs = root.getJSONArray("songs").objects().map { song ->
        Song(
            song.getString("title"), song.getString("level"),
            song.getJSONArray("lines").objects().map { line -> Line(
                if (line.isNull("startMs")) null else line.getLong("startMs"),
                line.getString("section"), line.getString("es"), line.getString("ru"),
                line.getString("explanation"), line.strings("grammarRefs"),
                if (line.isNull("endMs")) null else line.getLong("endMs"), line.getInt("id"),
                parsePhraseTeaching(line.optJSONObject("study"))
            ) },
            song.getJSONObject("links").stringMap(), song.getString("audioAsset"),
            song.getString("id"), song.getString("lessonAsset"), song.getString("artist"),
            song.getString("coverResource"), song.strings("exerciseAssets"),
            song.getString("audioUri"), song.getString("coverFile"), song.getInt("number"),
            if (song.isNull("learningScore")) null else song.getDouble("learningScore")
        )
    }
    // The exercise array is passed as the single group inside a list.
    val exerciseBank = parseExerciseRows(listOf(root.getJSONArray("exercises").objects()))
    val texts = root.getJSONObject("texts").stringMap()
    // Song ids must be unique: ids a, b, a give 2 distinct ids out of 3, and require throws.
    require(songs.map { it.id }.distinct().size == songs.size)
    // All five text keys must be present, or require throws and no content is returned.
    require(listOf("course_vocabulary_v1.json", "course_word_forms_ru.json",
        "course_morphology_v1.json", "course_grammar_v1.json", "grammar_lessons_v2.json")
        .all(texts::containsKey))
    return CourseContent(songs, exerciseBank, texts)
}

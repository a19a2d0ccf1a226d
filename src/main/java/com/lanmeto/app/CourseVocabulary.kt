/*
 * Loads the course's bundled JSON assets into in-memory models: morphology analyses with context
 * rules, the word dictionary, and grammar topic titles. readCourseIndex is the entry point: it
 * reads the grammar asset itself, then calls readCourseWords and readCourseMorphology. Each read
 * function only loads asset text and hands it to the matching parse function. Parsing uses strict
 * org.json getters, so a missing required key throws JSONException and fails the whole load.
 */
package com.lanmeto.app

import android.content.Context
import java.io.BufferedReader
import org.json.JSONArray
import org.json.JSONObject

internal fun parseCourseMorphology(json: String): SpanishMorphology {
    val source = JSONObject(json)
    val formsJson = source.getJSONObject("forms")
    // Each key of "forms" maps to all candidate analyses for that surface form, kept in array
    // order; a missing "kind" becomes an empty string through optString.
    val forms = formsJson.keys().asSequence().associateWith { form ->
        val candidatesJson = formsJson.getJSONArray(form)
        (0 until candidatesJson.length()).map { index ->
            val candidate = candidatesJson.getJSONObject(index)
            MorphAnalysis(
                lemma = candidate.getString("lemma"),
                label = candidate.getString("label"),
                kind = candidate.optString("kind")
            )
        }
    }
    val rulesJson = source.getJSONArray("contextRules")
    val rules = (0 until rulesJson.length()).map { index ->
        val rule = rulesJson.getJSONObject(index)
        // The before and after context lists may be absent, and stringList turns that into an
        // empty list instead of failing.
        MorphContextRule(
            form = rule.getString("form"),
            lemma = rule.getString("lemma"),
            before = rule.stringList("before"),
            after = rule.stringList("after"),
            label = rule.optString("label")
        )
    }
    return SpanishMorphology(forms, rules)
}

/**
 * Returns an empty list when the key is missing or its value is not an array.
 */
private fun JSONObject.stringList(key: String): List<String> {
    val values = optJSONArray(key) ?: return emptyList()
    return (0 until values.length()).map(values::getString)
}

internal fun readCourseMorphology(context: Context): SpanishMorphology =
    parseCourseMorphology(
        context.assets.open("course_morphology_v1.json").bufferedReader(Charsets.UTF_8).use {
            it.readText()
        }
    )

internal fun parseCourseWords(json: String, surfaceTranslations: String): List<CourseWord> {
    val entries = JSONObject(json).getJSONArray("entries")
    val curated = (0 until entries.length()).map { index ->
        val entry = entries.getJSONObject(index)
        CourseWord(
            lemma = entry.getString("lemma"),
            meaning = entry.getString("meaning"),
            song = entry.getString("song"),
            example = entry.getString("example"),
            partOfSpeech = entry.optString("partOfSpeech"),
            gender = entry.optString("gender"),
            note = entry.optString("note"),
            legacyKeys = entry.optJSONArray("legacyKeys")?.let { aliases ->
                (0 until aliases.length()).map(aliases::getString)
            }.orEmpty()
        )
    }
    // Only curated lemmas suppress fallbacks and legacyKeys are not consulted. With translations
    // for "canta" and "amor" and a curated "amor", only "canta" becomes a fallback word.
    val curatedKeys = curated.map(CourseWord::lemma).toSet()
    val formTranslations = JSONObject(surfaceTranslations)
    // Surface forms without a curated entry become plain fallback words.
    val reviewed = formTranslations.keys().asSequence()
        .filterNot(curatedKeys::contains)
        .map { form ->
            CourseWord(
                lemma = form,
                meaning = formTranslations.getString(form),
                song = "",
                example = "",
                note = "Если форма допускает несколько разборов, значение уточняется по контексту."
            )
        }
        .toList()
    // Curated entries come first in asset order, then fallbacks in the key order of the
    // translations object; curated entries sharing a lemma are all kept.
    return curated + reviewed
}

internal fun readCourseWords(context: Context): List<CourseWord> {
    val json = context.assets.open("course_vocabulary_v1.json")
        .bufferedReader(Charsets.UTF_8)
        .use(BufferedReader::readText)
    // This asset maps surface forms to translations and supplies only the fallback words.
    val forms = context.assets.open("course_word_forms_ru.json")
        .bufferedReader(Charsets.UTF_8)
        .use(BufferedReader::readText)
    return parseCourseWords(json, forms)
}

internal fun readCourseIndex(context: Context, songs: List<Song>): CourseIndex {
    val json = context.assets.open("course_grammar_v1.json").bufferedReader(Charsets.UTF_8).use {
        it.readText()
    }
    val topics = JSONObject(json).getJSONArray("topics")
    // If two topics share an id, associate keeps the later title.
    val titles = (0 until topics.length()).associate { index ->
        val topic = topics.getJSONObject(index)
        topic.getString("id") to topic.getString("title")
    }
    // Building the index reads three more asset files here, so a malformed vocabulary, forms or
    // morphology file makes this call throw.
    return CourseIndex(
        songs = songs,
        dictionary = readCourseWords(context),
        morphology = readCourseMorphology(context),
        topicTitles = titles
    )
}

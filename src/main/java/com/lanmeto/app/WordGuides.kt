/*
 * Turns a lemma-keyed JSON object into WordGuide records and rejects bad input through require,
 * which throws IllegalArgumentException. verbTables splits the comma-separated conjugations in
 * CourseReferenceData into six-person tables. describeGuideForm checks those tables, plus the
 * guide's gerund and participle, to label an inflected surface form with its lemma.
 */
package com.lanmeto.app

import org.json.JSONObject

fun parseWordGuides(root: JSONObject?): Map<String, WordGuide> {
    if (root == null) return emptyMap()
    // A null root yields an empty map, but more than 5000 lemmas aborts the whole parse.
    require(root.length() <= 5000)
    val result = mutableMapOf<String, WordGuide>()
    for (lemma in root.keys().asSequence()) {
        require(lemma.isNotBlank())
        val r = root.getJSONObject(lemma)
        val examples = r.getJSONArray("examples")
        // Every text passes through text(), so one blank or overlong string fails the entire guide
        // set.
        require(examples.length() in 1..10)
        val guideExamples = (0 until examples.length()).map {
            val o = examples.getJSONObject(it)
            GuideExample(o.getString("es").also(::text), o.getString("ru").also(::text))
        }
        val commandRows = r.optJSONArray("commands")
        require(commandRows == null || commandRows.length() <= 6)
        result[lemma] = WordGuide(
            usage = r.getString("usage").also(::text),
            note = r.optString("note"),
            examples = guideExamples,
            gerund = r.optString("gerund"),
            participle = r.optString("participle"),
            commands = (0 until (commandRows?.length() ?: 0)).map {
                // The range is empty when commands is absent, so this line runs only for a present
                // array.
                val o = commandRows!!.getJSONObject(it)
                GuideCommand(o.getString("person").also(::text), o.getString("positive").also(::text), o.getString("negative").also(::text))
            }
        )
    }
    return result
}

// Guide texts must be non-blank and at most 4000 characters.
private fun text(value: String): String {
    require(value.isNotBlank() && value.length <= 4000)
    return value
}

/**
 * A tense is kept only when splitting on ", " gives exactly six non-blank forms; present comes
 * first.
 */
fun verbTables(lemma: String, data: CourseReferenceData = CourseReferences.current) =
    listOfNotNull(data.verbPresent[lemma]?.split(", ")?.takeIf { it.size == 6 && it.none(String::isBlank) }?.let { "Presente · настоящее" to it }) +
        (data.verbPastAndFuture[lemma].orEmpty()).mapNotNull { (tenseName, forms) ->
            forms.split(", ").takeIf { it.size == 6 && it.none(String::isBlank) }?.let { tenseName to it }
        }

fun describeGuideForm(lemma: String, surface: String, data: CourseReferenceData = CourseReferences.current): String? {
    val needle = surface.lowercase()
    val guide = data.wordGuides[lemma] ?: return null
    // Only the surface is lowercased, so lemma keys must already be lowercase to match.
    if (needle == lemma && data.verbPresent.containsKey(lemma)) return "$surface → $lemma · infinitivo"
    if (lemma == "haber" && needle == "hay") return "hay → haber · наличие, безличная форма"
    if (needle == guide.participle) return "$surface → $lemma · participio"
    if (needle == guide.gerund) return "$surface → $lemma · gerundio"
    val persons = listOf("yo", "tú", "él/ella/usted", "nosotros", "vosotros", "ellos/ellas/ustedes")
    // For example, present "soy, eres, es, somos, sois, son" with surface "Es" gives "Es → ser ·
    // Presente: él/ella/usted", since the tense name is cut at " ·".
    val matches = verbTables(lemma, data).mapNotNull { (tenseName, forms) ->
        val matched = forms.indices.filter { forms[it] == needle }.map { persons[it] }
        if (matched.isEmpty()) null else tenseName.substringBefore(" ·") + ": " + matched.joinToString(" / ")
    }
    return if (matches.isEmpty()) null else "$surface → $lemma · ${matches.joinToString("; ")}"
}

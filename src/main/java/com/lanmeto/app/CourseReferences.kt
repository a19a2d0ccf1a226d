/*
 * Holds the active course reference and builds it from downloaded JSON. parseReferenceEnvelope
 * unwraps the response. parseReferenceData then checks the SHA-256 digest and the fixed header,
 * reads each collection and cross-checks ids, options, regexes and conjugations, throwing on the
 * first problem. validateReferenceReplacement decides whether the parsed data may replace current,
 * which use swaps as a whole object.
 */
package com.lanmeto.app

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object CourseReferences {
    /**
     * Volatile so that a swap made by use on one thread is visible to readers on other threads. If
     * the course.reference.fixture property names a file, the initial value is parsed from that
     * file's bare data text, without an envelope; otherwise it is the empty placeholder.
     */
    @Volatile
    var current = System.getProperty("course.reference.fixture")
        ?.let { path -> parseReferenceData(File(path).readText()) }
        ?: CourseReferenceData()
        private set

    /**
     * False only for the placeholder, because parsing requires a revision above zero.
     */
    val ready: Boolean get() = current.revision > 0

    fun use(data: CourseReferenceData) {
        current = data
    }
}

internal fun referenceHash(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hexDigest()

/**
 * With the default digest, the hash comparison compares the text with itself and always passes;
 * the envelope path supplies the expected digest.
 */
internal fun parseReferenceData(text: String, digest: String = referenceHash(text)): CourseReferenceData {
    // The text must be 1 to 1,000,000 characters long, and the digest must be exactly 64 lowercase
    // hex characters equal to the recomputed hash.
    require(text.length in 1..1_000_000 && digest.matches(Regex("[a-f0-9]{64}")) && referenceHash(text) == digest)
    val json = JSONObject(text)
    require(json.getString("format") == "aprende-course-reference" && json.getInt("version") == 1 && json.getString("course") == "spanish-through-music")
    val revision = json.getInt("revision"); require(revision > 0)
    val c = json.getJSONObject("collections")
    fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }
    // Each object collection must hold 1 to 5,000 rows, so an empty array is rejected.
    fun <T> rows(a: JSONArray, read: (JSONObject) -> T): List<T> { require(a.length() in 1..5_000); return List(a.length()) { read(a.getJSONObject(it)) } }
    // Reads an array of two-element [key, value] arrays into an insertion-ordered map. read
    // receives the whole pair, so it can read index 1 in any shape.
    fun <T> pairs(a: JSONArray, read: (JSONArray) -> T): Map<String, T> {
        require(a.length() in 1..5_000)
        return LinkedHashMap<String, T>().also { result ->
            repeat(a.length()) {
                val pair = a.getJSONArray(it)
                require(pair.length() == 2)
                // Blank or repeated keys fail instead of overwriting an earlier entry.
                val key = pair.getString(0); require(key.isNotBlank() && key !in result)
                result[key] = read(pair)
            }
        }
    }
    fun variants(a: JSONArray) = rows(a) { PracticeVariant(it.getString("ru"), it.getString("es"), it.getString("lyric"), it.getString("song")) }
    // Arguments are positional and must follow the constructor order. exerciseKnowledgeIds has no
    // size limit. coreVocabulary and wordGuides come from the top-level object, not from
    // collections. topicOneLiners and topicCues are optional. verbPastAndFuture nests pairs, so
    // ["k", [["a", "x"]]] becomes {k: {a: x}}.
    val data = CourseReferenceData(
        revision, digest,
        rows(c.getJSONArray("lessonKnowledge")) { LearningItem(it.getString("id"), it.getString("category"), it.getString("title"), it.getString("meaning"), it.getString("example"), it.getString("note")) },
        c.getJSONArray("exerciseKnowledgeIds").let { a -> List(a.length()) { strings(a.getJSONArray(it)) } },
        rows(c.getJSONArray("tenseTransformations")) { TenseTransformation(it.getString("id"), it.getString("original"), it.getString("translation"), it.getString("task"), it.getString("expected"), it.getString("expectedRu"), it.getString("explanation")) },
        rows(c.getJSONArray("errorTopics")) { ErrorTopic(it.getString("id"), it.getString("title"), it.getString("explanation"), it.getString("ru"), it.getString("es")) },
        rows(c.getJSONArray("livingPhrases")) { LivingPhrase(it.getString("id"), it.getString("source"), it.getString("sourceRu"), it.getString("pattern"), it.getString("explanation"), it.getString("situation"), it.getJSONArray("examples").let { a -> List(a.length()) { i -> val p = a.getJSONArray(i); require(p.length() == 2); p.getString(0) to p.getString(1) } }, it.getString("promptRu"), it.getString("sampleAnswer")) },
        rows(c.getJSONArray("grammarTopics")) { GrammarTopic(it.getString("title"), it.getString("rule"), it.getString("example")) },
        pairs(c.getJSONArray("verbTranslations")) { it.getString(1) },
        pairs(c.getJSONArray("verbPastAndFuture")) { pairs(it.getJSONArray(1)) { form -> form.getString(1) } },
        pairs(c.getJSONArray("verbPresent")) { it.getString(1) },
        rows(c.getJSONArray("grammarExamQuestions")) { GrammarExamQuestion(it.getString("id"), it.getString("title"), it.getString("prompt"), strings(it.getJSONArray("options")), it.getInt("correctIndex"), it.getString("explanation")) },
        pairs(c.getJSONArray("extraPracticeVariants")) { variants(it.getJSONArray(1)) },
        rows(c.getJSONArray("sharedPatterns")) { SharedPattern(it.getString("id"), it.getString("title"), it.getString("meaning"), it.getString("explanation"), strings(it.getJSONArray("forms")), it.getString("everydayEs"), it.getString("everydayRu"), it.getString("promptRu"), it.getString("expected")) },
        rows(c.getJSONArray("additionalExamQuestions")) { GrammarExamQuestion(it.getString("id"), it.getString("title"), it.getString("prompt"), strings(it.getJSONArray("options")), it.getInt("correctIndex"), it.getString("explanation")) },
        if (json.has("coreVocabulary")) parseCoreVocabulary(json.getJSONObject("coreVocabulary")) else emptyMap(),
        parseWordGuides(json.optJSONObject("wordGuides")),
        c.optJSONArray("topicOneLiners")?.let { a -> pairs(a) { it.getString(1) } } ?: emptyMap(),
        c.optJSONArray("topicCues")?.let { a -> pairs(a) { it.getString(1) } } ?: emptyMap()
    )
    // Ids within each collection must be non-blank and distinct.
    fun unique(ids: List<String>) = require(ids.none(String::isBlank) && ids.distinct().size == ids.size)
    unique(data.lessonKnowledge.map(LearningItem::id)); unique(data.tenseTransformations.map(TenseTransformation::id))
    unique(data.errorTopics.map(ErrorTopic::id)); unique(data.livingPhrases.map(LivingPhrase::id))
    unique(data.grammarExamQuestions.map(GrammarExamQuestion::id)); unique(data.sharedPatterns.map(SharedPattern::id))
    val itemIds = data.lessonKnowledge.mapTo(HashSet(), LearningItem::id)
    // Every exercise id must name a lesson item. Each question needs at least two distinct options
    // and a correctIndex in range. Ids must stay unique across both question lists. An additional
    // question id, cut at its first underscore, must name a base question, so q3_b needs q3.
    // Pattern forms must compile as regexes. Each conjugation must split on comma-space into six
    // non-blank forms.
    require(data.exerciseKnowledgeIds.flatten().all(itemIds::contains)
        && data.grammarExamQuestions.all { it.options.size >= 2 && it.options.distinct().size == it.options.size && it.correctIndex in it.options.indices }
        && (data.grammarExamQuestions + data.additionalExamQuestions).map(GrammarExamQuestion::id).let { ids -> ids.none(String::isBlank) && ids.distinct().size == ids.size }
        && data.additionalExamQuestions.all { it.options.size >= 2 && it.options.distinct().size == it.options.size && it.correctIndex in it.options.indices && data.grammarExamQuestions.any { base -> base.id == it.id.substringBefore('_') } }
        && data.sharedPatterns.all { it.forms.isNotEmpty() && it.forms.all { form -> runCatching { Regex(form) }.isSuccess } }
        && data.verbPresent.values.all { form -> form.split(", ").let { it.size == 6 && it.all(String::isNotBlank) } }
        && data.verbPastAndFuture.values.all { tense -> tense.values.all { form -> form.split(", ").let { it.size == 6 && it.all(String::isNotBlank) } } }
    )
    return data
}

internal fun parseReferenceEnvelope(text: String): CourseReferenceData {
    require(text.length in 1..1_000_000)
    val envelope = JSONObject(text)
    require(envelope.getString("format") == "aprende-reference-response" && envelope.getInt("version") == 1)
    // The inner data arrives as a string and is hashed as-is, so the digest covers exactly the
    // text that gets parsed.
    val data = parseReferenceData(envelope.getString("data"), envelope.getString("sha256"))
    // The outer revision must match the one inside the data.
    require(envelope.getInt("revision") == data.revision)
    return data
}

/**
 * With old at revision 3, revision 4 passes, revision 3 passes only with the same sha256, and
 * revision 2 fails. The placeholder's revision 0 lets any parsed data through.
 */
internal fun validateReferenceReplacement(old: CourseReferenceData, next: CourseReferenceData) =
    require(next.revision > 0 && next.revision >= old.revision && (next.revision != old.revision || next.sha256 == old.sha256)) {
        "Reference revision conflict"
    }

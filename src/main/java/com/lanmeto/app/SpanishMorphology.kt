/*
 * Analyses Spanish word forms against a dictionary of forms, then builds a course lexicon from
 * song lyrics. SpanishMorphology looks a form up directly or derives an infinitive-plus-clitic
 * reading, and narrows ambiguous forms using rules about neighbouring tokens. buildCourseLexicon
 * tokenizes each lyric line and groups surface forms and multiword matches under lemma keys,
 * recording one occurrence per key per line. Ambiguous forms that stay unresolved get a "surface:"
 * key. vocabularyMigrationTargets then maps legacy keys and seen forms onto the single current key
 * that claims them.
 */
package com.lanmeto.app

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.Locale

/**
 * SpanishMorphology — словарная модель словоформ. Если формы нет в словаре,
 * отрезает энклитические местоимения и принимает основу, только если она
 * совпадает с инфинитивом из словаря (точно или без учёта ударений).
 */
class SpanishMorphology(
    val forms: Map<String, List<MorphAnalysis>>,
    private val contextRules: List<MorphContextRule> = emptyList(),
) {
    // Самые длинные суффиксы проверяются первыми.
    private val clitics = listOf(
        "melos","melas","telos","telas","selos","selas","noslos","noslas", "oslos","oslas",
        "melo","mela", "telo","tela", "selo","sela", "noslo","nosla", "oslo","osla",
        "me","te","se","nos","os","lo","la","los","las","le","les",
    ).sortedByDescending { it.length }
    /**
     * Rules are grouped by form so analyse only scans the rules for the token at hand.
     */
    private val rulesByForm = contextRules.groupBy { it.form }
    /**
     * Maps each accent-stripped dictionary form to all its infinitive analyses, flattening entries
     * that collapse to the same key. Forms without infinitive readings map to an empty list. The
     * map is built on first use.
     */
    private val infinitivesByAccentlessForm by lazy {
        forms.entries
            .groupBy({ unaccented(it.key) }) { it.value.filter { analysis -> analysis.kind == "infinitive" } }
            .mapValues { entry -> entry.value.flatten() }
    }
    /**
     * Caches derived results, empty lists included, so a form missing from the dictionary is not
     * derived again on later lookups.
     */
    private val derivedCandidates = ConcurrentHashMap<String, List<MorphAnalysis>>()

    /**
     * NFD splits a letter such as "á" into a base letter plus a combining mark, which
     * accentPattern then removes. This also turns "ñ" into "n".
     */
    private fun unaccented(word: String): String =
        Normalizer.normalize(word, Normalizer.Form.NFD).replace(accentPattern, "")

    private fun candidates(surface: String): List<MorphAnalysis> =
        forms[surface] ?: derivedCandidates.getOrPut(surface) { deriveCandidates(surface) }

    /**
     * Tries clitics longest first and returns at the first suffix whose remaining base is an
     * infinitive, matched exactly or, failing that, after stripping accents. For example,
     * "dárselo" ends with "selo", leaving "dár", which strips to "dar". If "dar" is a dictionary
     * infinitive, its analyses come back with the clitic label.
     */
    private fun deriveCandidates(surface: String): List<MorphAnalysis> {
        forms[surface]?.let { return it }
        for (suffix in clitics) {
            if (!surface.endsWith(suffix)) continue
            val base = surface.dropLast(suffix.length)
            val verified = forms[base].orEmpty().filter { it.kind == "infinitive" }
                .ifEmpty { infinitivesByAccentlessForm[unaccented(base)].orEmpty() }
            if (verified.isNotEmpty()) {
                // Relabelled copies can become equal, and distinct drops the duplicates.
                return verified.map { it.copy(label = "Инфинитив + местоимение ($suffix)") }.distinct()
            }
        }
        return emptyList()
    }

    /**
     * Normalizes the input first and applies no context, so it returns every candidate even when
     * the candidates name different lemmas.
     */
    fun possibleAnalyses(surface: String): List<MorphAnalysis> = candidates(normalizedSpanish(surface))


    /**
     * Looks the token up exactly as given, so tokens are expected to be normalized already, as
     * spanishTokens produces them. A rule matches when its before tokens sit immediately left of
     * index and its after tokens immediately right. The bounds checks keep both subList calls
     * inside the list.
     */
    fun analyse(tokens: List<String>, index: Int): List<MorphAnalysis> {
        val surface = tokens[index]
        val possible = candidates(surface).ifEmpty { return emptyList() }
        val matched = rulesByForm[surface].orEmpty().filter { rule ->
            rule.form == surface &&
                index >= rule.before.size && index + 1 + rule.after.size <= tokens.size &&
                tokens.subList(index - rule.before.size, index) == rule.before &&
                tokens.subList(index + 1, index + 1 + rule.after.size) == rule.after
        }
        // Only the rules with the most context tokens count. If a rule with before ["voy","a"] and
        // one with only ["a"] both match, only the first is kept. With no match, this is 0 and
        // specific is empty, so no lemma is chosen from context.
        val specificity = matched.maxOfOrNull { it.before.size + it.after.size } ?: 0
        val specific = matched.filter { it.before.size + it.after.size == specificity }
        val contextualLemmas = specific.map { it.lemma }.toSet()
        // Equally specific rules that disagree on the lemma cancel the contextual choice, and the
        // code falls through to the fallback below.
        if (contextualLemmas.size == 1) {
            val selected = possible.filter { it.lemma == contextualLemmas.first() }
            if (selected.isNotEmpty()) {
                // The first non-blank rule label replaces the analysis label; without one, labels
                // stay as they were.
                val label = specific.firstNotNullOfOrNull { it.label.takeIf(String::isNotBlank) }
                return selected.map { analysis -> label?.let { analysis.copy(label = it) } ?: analysis }
            }
        }
        // Без подтвержденного контекста не выбираем лемму, если словоформа
        // может относиться к разным леммам.
        return if (possible.map { it.lemma }.distinct().size == 1) possible else emptyList()
    }
}

/**
 * Tokens are runs of letters only, so digits, apostrophes and hyphens split words.
 */
private val spanishTokenPattern = Regex("[\\p{L}]+")
/**
 * Context keys also keep digits, and differences in punctuation and spacing collapse: "¡Hola,
 * amor!" becomes "hola amor".
 */
private val lyricContextPattern = Regex("[\\p{L}\\p{N}]+")
internal val accentPattern = Regex("\\p{M}+")

/**
 * NFC composes accents so input matches precomposed dictionary keys. Locale.ROOT keeps lowercasing
 * independent of the device locale.
 */
fun normalizedSpanish(text: String) = Normalizer.normalize(text, Normalizer.Form.NFC)
    .lowercase(Locale.ROOT)

fun spanishTokens(text: String) = spanishTokenPattern.findAll(normalizedSpanish(text))
    .map { it.value }
    .toList()

fun lyricContextKey(text: String) = lyricContextPattern.findAll(normalizedSpanish(text))
    .map { it.value }
    .joinToString(" ")

/**
 * repeatedEncounters counts occurrences beyond the first of the same line text in the same song.
 * For example, three occurrences, two of them the same line in song 0, give 3 - 2 = 1.
 */
fun CourseLexeme.exposure() = LexicalExposure(
    songCount = occurrences.map { it.songIndex }.toSet().size,
    distinctContexts = occurrences.map { lyricContextKey(it.line) }.toSet().size,
    totalEncounters = occurrences.size,
    repeatedEncounters = occurrences.size - occurrences.map { it.songIndex to lyricContextKey(it.line) }.toSet().size
)

/**
 * Songs are indexed by their position in songLines, and lines by their position within each song.
 * Lexemes come back sorted by normalized lemma.
 */
fun buildCourseLexicon(
    dictionary: List<CourseWord>,
    songLines: List<List<String>>,
    morphology: SpanishMorphology
): List<CourseLexeme> {
    // When several dictionary words normalize to the same lemma, only the last one stays in this
    // map.
    val byLemma = dictionary.associateBy { normalizedSpanish(it.lemma) }
    val occurrencesByLemma = linkedMapOf<String, MutableList<WordOccurrence>>()
    val alternatives = linkedMapOf<String, List<MorphAnalysis>>()
    val multiwordEntries = dictionary.filter { ' ' in it.lemma }
        .map { word -> word to spanishTokens(word.lemma) }
    songLines.forEachIndexed { songIndex, lines ->
        lines.forEachIndexed { lineIndex, line ->
            val tokens = spanishTokens(line)
            // Each token is analysed once per line with context, and the results serve both lemma
            // grouping and multiword matching.
            val analysesByToken = tokens.indices.map { morphology.analyse(tokens, it) }
            val formsByLemma = linkedMapOf<String, LinkedHashSet<String>>()
            val formsWithSensesByLemma = linkedMapOf<String, LinkedHashSet<String>>()
            tokens.forEachIndexed { index, surface ->
                val analyses = analysesByToken[index]
                // Candidates are looked up without context only when contextual analysis returned
                // nothing.
                val unknownAlternatives = if (analyses.isEmpty()) {
                    morphology.possibleAnalyses(surface)
                } else {
                    emptyList()
                }
                val ambiguous = unknownAlternatives
                    .map { it.lemma }
                    .distinct()
                    .size > 1
                // Ambiguous unknown forms are grouped under their surface form
                val lemma = analyses.firstOrNull()?.lemma ?: if (ambiguous) "surface:$surface" else surface
                // Records the candidate list that the ambiguous entry's meaning is built from
                // further down.
                if (ambiguous) alternatives[lemma] = unknownAlternatives
                formsByLemma.getOrPut(lemma) { linkedSetOf() } += surface
                // An analysis with a blank label yields text that ends in the separator, and that
                // text is dropped.
                analyses
                    .map { "$surface — ${it.label}" }
                    .filter { it.substringAfter(" — ").isNotBlank() }
                    .forEach { formsWithSensesByLemma.getOrPut(lemma) { linkedSetOf() } += it }
            }
            multiwordEntries.forEach { (entry, phrase) ->
                if (phrase.isEmpty() || phrase.size > tokens.size) return@forEach
                // Every start position that fits is tried; the size check above keeps this range
                // non-empty.
                for (start in 0..tokens.size - phrase.size) {
                    // A phrase token matches either the exact surface or any lemma among that
                    // token's analyses. So "vuelvo a" counts for "volver a" when "vuelvo" analyses
                    // to "volver".
                    val matched = phrase.indices.all { offset ->
                        tokens[start + offset] == phrase[offset] ||
                            analysesByToken[start + offset].any { analysis ->
                                analysis.lemma == phrase[offset]
                            }
                    }
                    if (!matched) continue
                    // For these two entries, a match counts only when the next token has an
                    // infinitive analysis.
                    if (entry.lemma in setOf("volver a", "aprender a")) {
                        // Only counted when the next token is an infinitive.
                        val nextIndex = start + phrase.size
                        if (nextIndex >= tokens.size ||
                            analysesByToken[nextIndex]
                                .none { it.kind == "infinitive" }
                        ) continue
                    }
                    // Each matched span is added as a form, and the set keeps a span repeated
                    // within one line only once.
                    formsByLemma.getOrPut(entry.lemma) { linkedSetOf() } +=
                        tokens.subList(start, start + phrase.size).joinToString(" ")
                }
            }
            // Each key gets one occurrence per line, and its form is the first surface seen for
            // that key in the line.
            formsByLemma.forEach { (lemma, forms) ->
                val occurrence = WordOccurrence(
                    songIndex = songIndex,
                    lineIndex = lineIndex,
                    line = line,
                    form = forms.first(),
                    forms = forms.toList(),
                    analyses = formsWithSensesByLemma[lemma].orEmpty().toList()
                )
                occurrencesByLemma.getOrPut(lemma) { mutableListOf() } += occurrence
            }
        }
    }
    return occurrencesByLemma.map { (lemma, occurrences) ->
        val alternativeAnalyses = alternatives[lemma]
        // The meaning joins each candidate lemma with its dictionary meaning, or with the analysis
        // label when the dictionary has no entry.
        val word = if (alternativeAnalyses != null) {
            // The lemma drops the "surface:" prefix for display, while key keeps it so
            // this entry stays apart from a dictionary word spelled the same.
            CourseWord(
                lemma = lemma.removePrefix("surface:"),
                meaning = alternativeAnalyses
                    .distinctBy { it.lemma }
                    .joinToString(" / ") { analysis ->
                        "${analysis.lemma} — ${byLemma[analysis.lemma]?.meaning ?: analysis.label}"
                    },
                note = "У этой формы несколько разборов. Для выбора значения нужен более полный контекст.",
                example = occurrences.first().line,
                partOfSpeech = "Неоднозначная словоформа",
                song = "",
                key = lemma
            )
        } else {
            // Keys taken from tokens are already normalized, like byLemma's keys. Words missing
            // from the dictionary get a placeholder meaning.
            byLemma[lemma] ?: CourseWord(
                lemma = lemma,
                meaning = "Перевод пока не добавлен",
                note = "",
                example = occurrences.first().line,
                song = ""
            )
        }
        CourseLexeme(word = word, occurrences = occurrences)
    }.sortedBy { normalizedSpanish(it.word.lemma) }
}

/**
 * Maps an old key, either a legacy key or a form seen in an occurrence, to the current key of the
 * one lexeme that claims it. For example, a form "fue" listed under both "ir" and "ser" maps
 * nowhere. A string that is itself a current key is never remapped. Ambiguous surface entries
 * claim no keys.
 */
fun vocabularyMigrationTargets(lexemes: List<CourseLexeme>): Map<String, String> {
    val keys = mutableMapOf<String, MutableSet<String>>()
    lexemes.filterNot { it.word.key.startsWith("surface:") }.forEach { lexeme ->
        (lexeme.word.legacyKeys + lexeme.occurrences.flatMap { it.forms }).forEach { key ->
            keys.getOrPut(key) { mutableSetOf() } += lexeme.word.key
        }
    }
    val canonicalKeys = lexemes.map { it.word.key }.toSet()
    return keys.filter { (old, lemmas) -> lemmas.size == 1 && old !in canonicalKeys }
        .mapValues { it.value.first() }
}

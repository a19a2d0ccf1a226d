package com.lanmeto.app

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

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
    private val rulesByForm = contextRules.groupBy { it.form }
    /**
     * Built on first use. Infinitive analyses are grouped under each form with accents stripped,
     * so forms differing only by accents share one list.
     */
    private val infinitivesByAccentlessForm by lazy {
        forms.entries
            .groupBy({ unaccented(it.key) }) { it.value.filter { analysis -> analysis.kind == "infinitive" } }
            .mapValues { entry -> entry.value.flatten() }
    }
    /**
     * Caches results for surfaces absent from forms, including empty lists, so a repeated miss is
     * not derived again.
     */
    private val derivedCandidates = ConcurrentHashMap<String, List<MorphAnalysis>>()

    private fun unaccented(word: String): String =
        Normalizer.normalize(word, Normalizer.Form.NFD).replace(accentPattern, "")

    private fun candidates(surface: String): List<MorphAnalysis> =
        forms[surface] ?: derivedCandidates.getOrPut(surface) { deriveCandidates(surface) }

    private fun deriveCandidates(surface: String): List<MorphAnalysis> {
        forms[surface]?.let { return it }
        // The longest suffix is tried first, and the first verified base wins. If forms holds only
        // "decir", "decírmelo" drops "melo" and matches via accentless "decir".
        for (suffix in clitics) {
            if (!surface.endsWith(suffix)) continue
            val base = surface.dropLast(suffix.length)
            val verified = forms[base].orEmpty().filter { it.kind == "infinitive" }
                .ifEmpty { infinitivesByAccentlessForm[unaccented(base)].orEmpty() }
            if (verified.isNotEmpty()) {
                return verified.map { it.copy(label = "Инфинитив + местоимение ($suffix)") }.distinct()
            }
        }
        return emptyList()
    }

    fun possibleAnalyses(surface: String): List<MorphAnalysis> = candidates(normalizedSpanish(surface))


    /**
     * Tokens are used as given, unlike possibleAnalyses, which normalizes first.
     */
    fun analyse(tokens: List<String>, index: Int): List<MorphAnalysis> {
        val surface = tokens[index]
        val possible = candidates(surface).ifEmpty { return emptyList() }
        // A rule applies only if its before/after tokens fit inside the list and equal the
        // neighbours exactly.
        val matched = rulesByForm[surface].orEmpty().filter { rule ->
            rule.form == surface &&
                index >= rule.before.size && index + 1 + rule.after.size <= tokens.size &&
                tokens.subList(index - rule.before.size, index) == rule.before &&
                tokens.subList(index + 1, index + 1 + rule.after.size) == rule.after
        }
        // Only rules with the most context tokens count. If they name several lemmas, context
        // decides nothing.
        val specificity = matched.maxOfOrNull { it.before.size + it.after.size } ?: 0
        val specific = matched.filter { it.before.size + it.after.size == specificity }
        val contextualLemmas = specific.map { it.lemma }.toSet()
        if (contextualLemmas.size == 1) {
            val selected = possible.filter { it.lemma == contextualLemmas.first() }
            if (selected.isNotEmpty()) {
                val label = specific.firstNotNullOfOrNull { it.label.takeIf(String::isNotBlank) }
                return selected.map { analysis -> label?.let { analysis.copy(label = it) } ?: analysis }
            }
        }
        // Без подтвержденного контекста не выбираем лемму, если словоформа
        // может относиться к разным леммам.
        return if (possible.map { it.lemma }.distinct().size == 1) possible else emptyList()
    }
}

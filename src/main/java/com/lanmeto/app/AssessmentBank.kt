/*
 * Builds an exam with one question per topic from the base and additional question sets.
 */
package com.lanmeto.app

internal fun getAdditionalExamQuestions(): List<GrammarExamQuestion> =
    CourseReferences.current.additionalExamQuestions

/**
 * Groups questions by the id prefix before "_" and picks variant (attempt + topic hash) mod
 * variant count, so successive attempts rotate through the variants. Example: 3 variants, hash 7,
 * attempt 2 gives index 0. The title comes from the variant whose id equals the topic.
 */
internal fun selectExamQuestions(attempt: Int): List<GrammarExamQuestion> {
    // Non-negative hash so the variant index stays in range.
    fun hash(value: String) = value.hashCode() and Int.MAX_VALUE
    return (grammarExamQuestions + getAdditionalExamQuestions())
        .groupBy { it.id.substringBefore("_") }
        .map { (topic, variants) ->
            val selected = variants[(attempt + hash(topic)) % variants.size]
            val canonicalTitle = variants.firstOrNull { it.id == topic }?.title ?: selected.title
            selected.copy(title = canonicalTitle)
        }
        .sortedBy { it.id.substringBefore("_") }
}

package com.lanmeto.app

fun checkPhraseDraft(input: String, expected: String): PhraseFeedback {
    val actual = input.checkPhraseDraftNormalized()
    val target = expected.checkPhraseDraftNormalized()
    // An empty draft is rejected before any comparison, so it never yields word hints.
    if (actual.isEmpty()) {
        return PhraseFeedback(
            "Напиши свой вариант",
            "Сначала составь предложение самостоятельно.",
            false
        )
    }
    // This is the only path that reports the phrase as correct.
    if (actual == target) {
        return PhraseFeedback(
            "Совпадает с образцом",
            "Формы и порядок слов совпадают с учебным примером.",
            true
        )
    }

    val actualWords = actual.split(" ").filter { it.isNotBlank() }
    val targetWords = target.split(" ").filter { it.isNotBlank() }
    // Words of the sample not matched by the draft, and draft words not found in the sample.
    val missing = targetWords.toMutableList()
    val extra = mutableListOf<String>()
    // Multiset difference: remove() drops one occurrence per draft word, so repeats count. Sample
    // "te te veo" and draft "te veo" leave missing = [te].
    actualWords.forEach { word ->
        if (!missing.remove(word)) extra.add(word)
    }

    val hints = mutableListOf<String>()
    val pronouns = setOf("me", "te", "se", "nos", "os", "lo", "la", "le", "los", "las", "les")
    val missingPronouns = missing.filter { it in pronouns }
    if (missingPronouns.isNotEmpty()) {
        hints += "Проверь местоимение: в образце есть ${missingPronouns.joinToString(", ")}. Например, te veo — «вижу тебя»."
    }
    // A missing "ya" alone also triggers the negation hint.
    if ("no" in missing || "ya" in missing) {
        hints += "Проверь отрицание: no — «не», ya no — «больше не»."
    }
    if ("qué" in missing && "que" in actualWords) {
        hints += "Здесь нужно qué с ударением: косвенный вопрос «что?». Que без ударения — союз «что»."
    }
    if ("que" in missing && "qué" in actualWords) {
        hints += "Проверь que без ударения: союз «что», а не вопросительное слово qué."
    }

    val verbForms = listOf(
        setOf("quiero", "quieres", "quiere", "queremos", "queréis", "quieren") to "querer: quiero (я), quieres (ты), quiere (он/она), queremos (мы).",
        setOf("tengo", "tienes", "tiene", "tenemos", "tenéis", "tienen") to "tener: tengo (я), tienes (ты), tiene (он/она), tenemos (мы).",
        setOf("digo", "dices", "dice", "decimos", "decís", "dicen") to "decir: digo (я), dices (ты), dice (он/она), decimos (мы).",
        setOf("sé", "sabes", "sabe", "sabemos", "sabéis", "saben") to "saber: sé (я), sabes (ты), sabe (он/она), sabemos (мы).",
        setOf("voy", "vas", "va", "vamos", "vais", "van") to "ir: voy (я), vas (ты), va (он/она), vamos (мы).",
        setOf("vuelvo", "vuelves", "vuelve", "volvemos", "volvéis", "vuelven") to "volver: vuelvo (я), vuelves (ты), vuelve (он/она), volvemos (мы).",
        setOf("levanto", "levantas", "levanta", "levantamos", "levantáis", "levantan") to "levantar: levanto (я), levantas (ты), levanta (он/она)."
    )
    // The same verb appearing in a different person on both sides suggests a conjugation mix-up.
    verbForms.forEach { (forms, reminder) ->
        if (missing.any { it in forms } && extra.any { it in forms }) {
            // Each verb group can add its own reminder, so several mixed-up verbs give several
            // hints.
            hints += "Возможно, перепутано лицо глагола. $reminder"
        }
    }

    // Equal sorted lists mean the same words with the same counts. Exact equality has already
    // returned, so here only the order differs.
    if (actualWords.sorted() == targetWords.sorted()) {
        hints += "Слова совпадают, но порядок другой. Некоторые перестановки в испанском допустимы — проверь смысл."
    }
    if ("a" in targetWords && "a" !in actualWords) {
        hints += "Проверь предлог a: volver a + infinitivo, ir a + infinitivo."
    }
    if (missing.isNotEmpty()) {
        hints += "В образце есть: ${missing.distinct().joinToString(", ")}."
    }
    if (extra.isNotEmpty()) {
        hints += "В твоём варианте отличается: ${extra.distinct().joinToString(", ")}."
    }

    // The fallback text applies only when no hint fired. The disclaimer is appended every time.
    val message = hints.joinToString(" ").ifBlank { "Фраза отличается от образца." } +
        " Это диагностические подсказки, а не окончательная оценка: другой вариант тоже может быть правильным."
    return PhraseFeedback("Сравнение с образцом", message, false)
}

/**
 * These getters read CourseReferences.current on every access, so they reflect whatever course is
 * current at call time.
 */
val livingPhrases: List<LivingPhrase> get() = CourseReferences.current.livingPhrases

val grammarTopics: List<GrammarTopic> get() = CourseReferences.current.grammarTopics

val verbTranslations: Map<String, String> get() = CourseReferences.current.verbTranslations

val verbPastAndFuture: Map<String, Map<String, String>> get() = CourseReferences.current.verbPastAndFuture

val verbPresent: Map<String, String> get() = CourseReferences.current.verbPresent

val grammarExamQuestions: List<GrammarExamQuestion> get() = CourseReferences.current.grammarExamQuestions

val extraPracticeVariants: Map<String, List<PracticeVariant>> get() = CourseReferences.current.extraPracticeVariants

/**
 * The everyday variant always comes first. An id without extras yields just that one.
 */
val SharedPattern.practiceVariants: List<PracticeVariant>
    get() = listOf(
        PracticeVariant(promptRu, expected, everydayEs, "Повседневная речь")
    ) + (extraPracticeVariants[id] ?: emptyList())

val sharedPatterns: List<SharedPattern> get() = CourseReferences.current.sharedPatterns

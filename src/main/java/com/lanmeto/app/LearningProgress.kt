/*
 * Works out learning-progress figures and lookups from the current course data, and checks learner
 * answers against sample sentences. Grammar topic records are summed into a progress summary.
 * Lesson items are matched to lyric lines by word forms or phrases. Typed answers are compared
 * word by word to name kinds of mistakes or build hint text. Most lists and maps are getters over
 * CourseReferences.current, so they are read again on every access. The Compose state helpers only
 * read or assign the state object passed in.
 */
package com.lanmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Ordered pairs of a stage key and its Russian display label, listed in the order the lesson
 * stages appear.
 */
val lessonStages = listOf("listen" to "Прослушать песню", "lyrics" to "Прочитать текст и перевод", "words" to "Изучить слова и фразы", "grammar" to "Разобрать грамматику", "exercises" to "Выполнить упражнения", "review" to "Пройти итоговое повторение")

/**
 * Looks up one record per topic under the key "grammar_" plus the topic id, then passes seven
 * figures in this order: topics with mastery above 0, topics at mastery 2, total attempts, total
 * correct, topics with mastery above 0 whose dueMs is not after now, total mistakes, and topics
 * with at least one mistake. For example, topics at mastery 0, 1 and 2 give 2 and 1 for the first
 * two figures.
 */
fun grammarProgress(progress: LessonProgress): GrammarProgressSummary {
    // The clock is read once, so every due check in this call compares against the same instant.
    val now = System.currentTimeMillis()
    val records = progress.topicIds.map { progress.unified.record("grammar_$it") }
    return GrammarProgressSummary(
        records.count { it.mastery > 0 },
        records.count { it.mastery == 2 },
        records.sumOf { it.attempts },
        records.sumOf { it.correct },
        records.count { it.mastery > 0 && it.dueMs <= now },
        records.sumOf { it.mistakes },
        records.count { it.mistakes > 0 })
}

/**
 * Reads the current course on each call, so the result follows any change to
 * CourseReferences.current.
 */
fun getLessonKnowledge(): List<LearningItem> = CourseReferences.current.lessonKnowledge

fun getExerciseKnowledgeIds(): List<List<String>> = CourseReferences.current.exerciseKnowledgeIds

/**
 * An index outside the exercise list gives an empty list. Ids with no matching lesson item are
 * dropped. The result keeps the order of the exercise's id list, and each id is found by a linear
 * search over the lesson knowledge.
 */
fun knowledgeForExercise(index: Int): List<LearningItem> = getExerciseKnowledgeIds().getOrNull(index).orEmpty().mapNotNull { id -> getLessonKnowledge().firstOrNull { it.id == id } }

// Indices of lyric lines that contain one of the item's word forms or its phrase.
fun songLineReferences(item: LearningItem, lyrics: List<String>): List<Int> {
    // Word forms for each item id, checked as whole words. Ids not listed get no forms, so they
    // can only match through a phrase. Some ids share forms, such as querer and querer_inf, so one
    // line can be referenced by several items.
    val forms = when (item.id) {
        "sonreir" -> listOf("sonríes")
        "respuesta" -> listOf("respuestas")
        "buscar" -> listOf("busco")
        "contar" -> listOf("contar")
        "entrar" -> listOf("entrar")
        "hablar" -> listOf("hablar")
        "entenderse" -> listOf("entendemos")
        "seguir" -> listOf("seguir")
        "tiempo" -> listOf("tiempo")
        "verdad" -> listOf("verdad")
        "querer_inf" -> listOf("quiero", "quieres", "quiere", "queremos", "quieren")
        "duda" -> listOf("dudas")
        "razon" -> listOf("razón")
        "sueno" -> listOf("sueños")
        "escuchar" -> listOf("escuchar")
        "ser" -> listOf("soy", "eres", "es", "somos", "son")
        "ser_estar" -> listOf("soy", "eres", "somos", "estás", "está", "estamos", "estoy")
        "estar" -> listOf("estoy", "estás", "está", "estamos", "están")
        "tener" -> listOf("tengo", "tienes", "tiene", "tenemos", "tienen")
        "hacer" -> listOf("hacer", "hago", "haces", "hace", "hacemos")
        "decir" -> listOf("decir", "digo", "dices", "dice", "decimos", "dicen")
        "ir" -> listOf("ir", "voy", "vas", "va", "vamos", "van")
        "dar" -> listOf("dar", "doy", "das", "da", "damos", "dan")
        "ver" -> listOf("ver", "veo", "ves", "ve")
        "saber" -> listOf("sé", "sabes", "sabe", "sabemos", "saben")
        "querer" -> listOf("quiero", "quieres", "quiere", "queremos", "quieren")
        "parecer" -> listOf("parece")
        "saber_que" -> listOf("sé", "sabes", "sabemos", "qué")
        "encontrar" -> listOf("encontrarás")
        "vivir" -> listOf("vivir")
        "pensar" -> listOf("pienso")
        "aprender" -> listOf("aprender")
        "conmigo" -> listOf("conmigo")
        "cambiar" -> listOf("cambiar")
        "pronombres" -> listOf("me", "te", "nos")
        "futuro" -> listOf("encontrarás", "vendrá")
        "presente" -> listOf("pienso", "pensamos")
        else -> emptyList()
    }
    // A fixed phrase for each item id, tested as a plain substring of the lowercased line rather
    // than as whole words. Ids not listed get null, which turns off the phrase test.
    val phrase = when (item.id) {
        "tener_razon" -> "tener razón"
        "una_vez_mas" -> "una vez más"
        "tener_tiempo" -> "tengo tiempo"
        "tener_dudas" -> "tienes dudas"
        "ir_bien" -> "ir bien"
        "no_siempre" -> "no siempre"
        "lo_que" -> "lo que"
        "a_veces" -> "a veces"
        "no_esta_mal" -> "no está mal"
        "por_cumplir" -> "por cumplir"
        "no_se" -> "no sé qué"
        "si_presente" -> "si me pierdo"
        "que_vendra" -> "qué vendrá"
        "te_quiero_contar" -> "te quiero contar"
        "al_inf" -> "al entrar"
        "hacer_planes" -> "hacemos planes"
        "decir_verdad" -> "digo la verdad"
        "reflexivo" -> "te pierdes"
        "relativo_que" -> "que mañana"
        "poder_inf" -> "pueden cambiar"
        else -> null
    }
    // Returns the matching line indices in ascending order. It is empty when there are no lyrics
    // or when the item has neither forms nor a phrase.
    return lyrics.indices.filter { index ->
        val line = lyrics[index].lowercase()
        // Any run of letters, accented ones included, counts as a word, so punctuation such as ¿
        // and ? is dropped. For example, "¿Sonríes?" gives the set {sonríes}, which matches the
        // item sonreir.
        val words = Regex("\\p{L}+").findAll(line).map { it.value }.toSet()
        // Because forms are matched against the word set, "es" matches the word es but not the
        // inside of "espera".
        forms.any { it in words } || (phrase != null && line.contains(phrase))
    }
}

// Read and write helpers for the state delegates used by the knowledge screen: category,
// revision, selected song, expansion, phrase and review drafts and flags, exam attempts,
// and the started and submitted flags.

internal fun getCategory(categoryState: MutableState<String>): String = categoryState.value

internal fun setCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}

/**
 * The helpers below only read or assign the given state holder. A write notifies Compose, which
 * recomposes the readers of that state.
 */
internal fun getRevision(revisionState: MutableIntState): Int = revisionState.intValue

internal fun setRevision(revisionState: MutableIntState, value: Int) {
    revisionState.intValue = value
}

internal fun getSelectedSongIndex(selectedSongIndexState: MutableIntState): Int = selectedSongIndexState.intValue

internal fun setSelectedSongIndex(selectedSongIndexState: MutableIntState, value: Int) {
    selectedSongIndexState.intValue = value
}

internal fun getExpanded(expandedState: MutableState<String?>): String? = expandedState.value

internal fun setExpanded(expandedState: MutableState<String?>, value: String?) {
    expandedState.value = value
}

internal fun getPhraseDraft(phraseDraftState: MutableState<String>): String = phraseDraftState.value

internal fun setPhraseDraft(phraseDraftState: MutableState<String>, value: String) {
    phraseDraftState.value = value
}

internal fun getPhraseAnswerVisible(phraseAnswerVisibleState: MutableState<Boolean>): Boolean = phraseAnswerVisibleState.value

internal fun setPhraseAnswerVisible(phraseAnswerVisibleState: MutableState<Boolean>, value: Boolean) {
    phraseAnswerVisibleState.value = value
}

internal fun getPhraseChecked(phraseCheckedState: MutableState<Boolean>): Boolean = phraseCheckedState.value

internal fun setPhraseChecked(phraseCheckedState: MutableState<Boolean>, value: Boolean) {
    phraseCheckedState.value = value
}

internal fun getReviewRevealed(reviewRevealedState: MutableState<Boolean>): Boolean = reviewRevealedState.value

internal fun setReviewRevealed(reviewRevealedState: MutableState<Boolean>, value: Boolean) {
    reviewRevealedState.value = value
}

internal fun getReviewChecked(reviewCheckedState: MutableState<Boolean>): Boolean = reviewCheckedState.value

internal fun setReviewChecked(reviewCheckedState: MutableState<Boolean>, value: Boolean) {
    reviewCheckedState.value = value
}

internal fun getReviewDraft(reviewDraftState: MutableState<String>): String = reviewDraftState.value

internal fun setReviewDraft(reviewDraftState: MutableState<String>, value: String) {
    reviewDraftState.value = value
}

private fun getExamAttempt(examAttemptState: MutableIntState): Int = examAttemptState.intValue

internal fun setExamAttempt(examAttemptState: MutableIntState, value: Int) {
    examAttemptState.intValue = value
}

internal fun getStarted(startedState: MutableState<Boolean>): Boolean = startedState.value

internal fun setStarted(startedState: MutableState<Boolean>, value: Boolean) {
    startedState.value = value
}

internal fun getSubmitted(submittedState: MutableState<Boolean>): Boolean = submittedState.value

internal fun setSubmitted(submittedState: MutableState<Boolean>, value: Boolean) {
    submittedState.value = value
}

/**
 * These private pairs follow the same pattern, reading or assigning the value of the MutableState
 * passed in.
 */
private fun readAnswer(answerDelegate: MutableState<String>): String = answerDelegate.value

private fun writeAnswer(answerDelegate: MutableState<String>, input: String) {
    answerDelegate.value = input
}

private fun readReveal(revealDelegate: MutableState<Boolean>): Boolean = revealDelegate.value

private fun writeReveal(revealDelegate: MutableState<Boolean>, input: Boolean) {
    revealDelegate.value = input
}

private fun readFinished(finishedDelegate: MutableState<Boolean>): Boolean = finishedDelegate.value

private fun writeFinished(finishedDelegate: MutableState<Boolean>, input: Boolean) {
    finishedDelegate.value = input
}

private fun readDraft(draftDelegate: MutableState<String>): String = draftDelegate.value

private fun writeDraft(draftDelegate: MutableState<String>, input: String) {
    draftDelegate.value = input
}

private fun readChecked(checkedDelegate: MutableState<Boolean>): Boolean = checkedDelegate.value

private fun writeChecked(checkedDelegate: MutableState<Boolean>, input: Boolean) {
    checkedDelegate.value = input
}

private fun readSubmitted(submittedDelegate: MutableState<Boolean>): Boolean = submittedDelegate.value

private fun writeSubmitted(submittedDelegate: MutableState<Boolean>, input: Boolean) {
    submittedDelegate.value = input
}

private fun readDraftAfterReveal(draftDelegate: MutableState<String>): String = draftDelegate.value

private fun writeDraftAfterReveal(draftDelegate: MutableState<String>, input: String) {
    draftDelegate.value = input
}

private fun readRevealed(revealedDelegate: MutableState<Boolean>): Boolean = revealedDelegate.value

private fun writeRevealed(revealedDelegate: MutableState<Boolean>, input: Boolean) {
    revealedDelegate.value = input
}

/**
 * This and the similar getters below read the current course on every access, so holding on to a
 * returned list keeps the course that was current at that moment.
 */
val tenseTransformations: List<TenseTransformation> get() = CourseReferences.current.tenseTransformations

val errorTopics: List<ErrorTopic> get() = CourseReferences.current.errorTopics

// Compares the words of an answer with the expected ones and names the kinds of mistakes found.
fun detectErrorTopics(input: String, expected: String): Set<String> {
    // Both sides are lowercased and split on anything that is not a letter, so case and
    // punctuation never count as mistakes.
    val actualWords = input.letterWords()
    val expectedWords = expected.letterWords()
    // An insertion-ordered set: topics come back in the order the checks run, and a topic found
    // twice, as negation can be, appears once.
    val topics = linkedSetOf<String>()

    // Flags the accent only when the unaccented word replaces the accented one. For example,
    // expected "no sé qué" and input "no se que" gives accent, while input with no que at all does
    // not.
    if ("qué" in expectedWords && "que" in actualWords && "qué" !in actualWords) topics += "accent"
    val pronouns = setOf("me", "te", "se", "nos", "lo", "la", "le")
    // Any expected pronoun that is absent from the input adds the topic, even if a different
    // pronoun was typed.
    if (expectedWords.any { it in pronouns && it !in actualWords }) topics += "pronoun"
    if ("no" in expectedWords && "no" !in actualWords) topics += "negation"
    // A missing ya is filed under the same negation topic as a missing no.
    if ("ya" in expectedWords && "ya" !in actualWords) topics += "negation"

    val conjugationFamilies = listOf(
        setOf("quiero", "quieres", "quiere", "queremos"),
        setOf("tengo", "tienes", "tiene", "tenemos"),
        setOf("digo", "dices", "dice", "decimos"),
        setOf("sé", "sabes", "sabe", "sabemos"),
        setOf("voy", "vas", "va", "vamos"),
        setOf("vuelvo", "vuelves", "vuelve", "volvemos")
    )
    // A verb form is missing, but another form of the same verb was used instead.
    if (conjugationFamilies.any { family ->
            expectedWords.any { it in family && it !in actualWords } && actualWords.any { it in family }
        }) topics += "conjugation"

    // Only the bare word "a" is checked, so a missing "al" does not raise this topic.
    if ("a" in expectedWords && "a" !in actualWords) topics += "preposition"
    return topics
}

/**
 * Dropping blank pieces removes the empty string that split leaves when the text starts or ends
 * with a non-letter.
 */
private fun String.letterWords(): List<String> =
    lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotBlank() }

/**
 * Punctuation runs become spaces, then whitespace runs collapse to one space. For example, "¿Qué
 * tal?" becomes "qué tal". Accents are kept, so "que" and "qué" stay different.
 */
internal fun String.normalizedPhrase(): String =
    trim().lowercase().replace(Regex("[.!?¿¡,;:]+"), " ").replace(Regex("\\s+"), " ").trim()

/**
 * Returns a title, a message and a success flag. The flag is true only for an exact match after
 * normalizing.
 */
fun checkPhraseDraft(input: String, expected: String): PhraseFeedback {
    val actual = input.normalizedPhrase()
    val target = expected.normalizedPhrase()
    // A draft that is empty after normalizing, such as one made only of punctuation, is not
    // compared at all.
    if (actual.isEmpty()) {
        return PhraseFeedback(
            "Напиши свой вариант",
            "Сначала составь предложение самостоятельно.",
            false
        )
    }
    if (actual == target) {
        return PhraseFeedback(
            "Совпадает с образцом",
            "Формы и порядок слов совпадают с учебным примером.",
            true
        )
    }

    // The normalized strings have single spaces between words, so splitting on " " gives the word
    // lists.
    val actualWords = actual.split(" ").filter { it.isNotBlank() }
    val targetWords = target.split(" ").filter { it.isNotBlank() }
    // Words of the sample not matched by the draft, and draft words not found in the sample.
    val missing = targetWords.toMutableList()
    val extra = mutableListOf<String>()
    actualWords.forEach { word ->
        if (!missing.remove(word)) extra.add(word)
    }

    val hints = mutableListOf<String>()
    // This set is wider than the one in detectErrorTopics, since it includes os, los, las and les.
    val pronouns = setOf("me", "te", "se", "nos", "os", "lo", "la", "le", "los", "las", "les")
    val missingPronouns = missing.filter { it in pronouns }
    if (missingPronouns.isNotEmpty()) {
        hints += "Проверь местоимение: в образце есть ${missingPronouns.joinToString(", ")}. Например, te veo — «вижу тебя»."
    }
    if ("no" in missing || "ya" in missing) {
        hints += "Проверь отрицание: no — «не», ya no — «больше не»."
    }
    // The two accent hints depend on which of que or qué is missing and which one the draft used
    // instead.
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
            hints += "Возможно, перепутано лицо глагола. $reminder"
        }
    }

    // Sorted equality means the same words with the same counts in a different order. In that case
    // missing and extra are both empty, so this is the only word-based hint.
    if (actualWords.sorted() == targetWords.sorted()) {
        hints += "Слова совпадают, но порядок другой. Некоторые перестановки в испанском допустимы — проверь смысл."
    }
    // This checks the full word lists rather than missing, so any "a" anywhere in the draft
    // suppresses the hint.
    if ("a" in targetWords && "a" !in actualWords) {
        hints += "Проверь предлог a: volver a + infinitivo, ir a + infinitivo."
    }
    // distinct collapses repeated words in the listing, though the counting above still treats
    // them separately.
    if (missing.isNotEmpty()) {
        hints += "В образце есть: ${missing.distinct().joinToString(", ")}."
    }
    if (extra.isNotEmpty()) {
        hints += "В твоём варианте отличается: ${extra.distinct().joinToString(", ")}."
    }

    // The closing disclaimer is always added, and this path always reports false, because only an
    // exact match counts as a success.
    val message = hints.joinToString(" ").ifBlank { "Фраза отличается от образца." } +
        " Это диагностические подсказки, а не окончательная оценка: другой вариант тоже может быть правильным."
    return PhraseFeedback("Сравнение с образцом", message, false)
}

val livingPhrases: List<LivingPhrase> get() = CourseReferences.current.livingPhrases

val grammarTopics: List<GrammarTopic> get() = CourseReferences.current.grammarTopics

val verbTranslations: Map<String, String> get() = CourseReferences.current.verbTranslations

val verbPastAndFuture: Map<String, Map<String, String>> get() = CourseReferences.current.verbPastAndFuture

val verbPresent: Map<String, String> get() = CourseReferences.current.verbPresent

val grammarExamQuestions: List<GrammarExamQuestion> get() = CourseReferences.current.grammarExamQuestions

val extraPracticeVariants: Map<String, List<PracticeVariant>> get() = CourseReferences.current.extraPracticeVariants

/**
 * The pattern's own variant always comes first, followed by any extra variants stored under its
 * id. An id with no extras yields a single variant.
 */
val SharedPattern.practiceVariants: List<PracticeVariant>
    get() = listOf(
        PracticeVariant(promptRu, expected, everydayEs, "Повседневная речь")
    ) + (extraPracticeVariants[id] ?: emptyList())

val sharedPatterns: List<SharedPattern> get() = CourseReferences.current.sharedPatterns

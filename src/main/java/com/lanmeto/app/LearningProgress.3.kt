package com.lanmeto.app

import androidx.compose.runtime.MutableState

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
 * Read again on every access, so a change to CourseReferences.current is seen.
 */
val tenseTransformations: List<TenseTransformation> get() = CourseReferences.current.tenseTransformations

val errorTopics: List<ErrorTopic> get() = CourseReferences.current.errorTopics

// Compares the words of an answer with the expected ones and names the kinds of mistakes found.
fun detectErrorTopics(input: String, expected: String): Set<String> {
    val actualWords = input.detectErrorTopicsWords()
    val expectedWords = expected.detectErrorTopicsWords()
    // Keeps the order in which topics are first found, and "negation" added twice still appears
    // once.
    val topics = linkedSetOf<String>()

    if ("qué" in expectedWords && "que" in actualWords && "qué" !in actualWords) topics += "accent"
    val pronouns = setOf("me", "te", "se", "nos", "lo", "la", "le")
    // Flags the answer when any expected pronoun is absent, e.g. expected "me lo das" against the
    // answer "lo das".
    if (expectedWords.any { it in pronouns && it !in actualWords }) topics += "pronoun"
    if ("no" in expectedWords && "no" !in actualWords) topics += "negation"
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

    if ("a" in expectedWords && "a" !in actualWords) topics += "preposition"
    return topics
}

/**
 * Splits on any run of non-letters, so accented letters stay inside words ("qué" stays distinct
 * from "que") while digits and punctuation separate words. The filter drops the empty piece that a
 * leading separator leaves.
 */
private fun String.detectErrorTopicsWords(): List<String> =
    lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotBlank() }

/**
 * "¿Qué  tal?" becomes "qué tal": the marks turn into spaces, then runs of spaces collapse to one.
 */
internal fun String.checkPhraseDraftNormalized(): String =
    trim().lowercase().replace(Regex("[.!?¿¡,;:]+"), " ").replace(Regex("\\s+"), " ").trim()

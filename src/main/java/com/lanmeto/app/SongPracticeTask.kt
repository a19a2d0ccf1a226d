/*
 * Holds one practice item built from a phrase exercise or a course question, and reads its prompt,
 * answer and explanation from whichever is set.
 */
package com.lanmeto.app

import java.security.MessageDigest

data class SongPracticeTask(
    val id: String,
    val lessonIds: Set<String>,
    val phrase: Exercise? = null,
    val question: CourseQuestion? = null,
    val questionIndex: Int = -1,
    val sources: List<CourseExample> = emptyList(),
    val goal: String? = null,
    val explicitGrammarRefs: Set<String> = emptySet(),
    val cloudFingerprint: String? = null,
    val sourceLineId: Int? = null,
) {
    /**
     * A set phrase wins: kind, prompt, answer and explanation read the phrase first and fall back
     * to the question.
     */
    val kind: String get() = if (phrase != null) "phrases" else "tests"
    /**
     * With neither phrase nor question set, the non-null assertion throws.
     */
    val prompt: String get() = phrase?.ru ?: question!!.question
    val answer: String get() = phrase?.es ?: question!!.answer
    val explanation: String get() = phrase?.explanation ?: question!!.feedback
    /**
     * Non-empty explicit refs win; otherwise the phrase's refs, else a one-element set of the
     * question's topic id.
     */
    val grammarRefs: Set<String>
        get() = explicitGrammarRefs.ifEmpty { phrase?.grammarRefs ?: setOf(question!!.topicId) }

    // Hex of the first 12 bytes of a SHA-256 over id, prompt, answer and options.
    val signature: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(listOf(id, prompt, answer, (question?.options ?: emptyList<String>()).joinToString("\u0000"))
                .joinToString("\u0001").toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/*
 * Stores a practice answer with its submitted, correct, revealed, hint and credited flags; json()
 * writes it as JSON text and parse() reads that text back.
 */
package com.lanmeto.app

import org.json.JSONObject

data class PracticeDraft(val answer: String = "", val submitted: Boolean = false, val correct: Boolean = false, val revealed: Boolean = false, val hint: Boolean = false, val credited: Boolean = false) {
    fun json(): String = JSONObject()
        .put("answer", answer).put("submitted", submitted).put("correct", correct)
        .put("revealed", revealed).put("hint", hint).put("credited", credited).toString()
    companion object {
        // Null text gives an all-default draft, and malformed JSON falls back to defaults through
        // getOrDefault; missing flags read as false, and the answer is cut to 20,000 characters.
        fun parse(text: String?): PracticeDraft = runCatching {
            if (text == null) return@runCatching PracticeDraft()
            val value = JSONObject(text)
            PracticeDraft(
                answer = value.optString("answer").take(20_000),
                submitted = value.optBoolean("submitted"),
                correct = value.optBoolean("correct"),
                revealed = value.optBoolean("revealed"),
                hint = value.optBoolean("hint"),
                credited = value.optBoolean("credited"),
            )
        }.getOrDefault(PracticeDraft())
    }
}

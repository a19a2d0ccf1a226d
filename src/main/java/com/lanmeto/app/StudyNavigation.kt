/*
 * Records where a learner is in a song as JSON and decides whether that local point should
 * override a remote one. The remote record uses different field names and stage values.
 */
package com.lanmeto.app

import org.json.JSONObject

/**
 * updatedAt defaults to the time of construction, and preferLocalNavigation compares it with the
 * remote timestamp.
 */
data class StudyNavigation(
    val songId: String,
    val screen: String = "player",
    val lineId: Int = -1,
    val phraseOpen: Boolean = false,
    val playerMode: String = "Учить",
    val word: String? = null,
    val grammar: String? = null,
    val fromPhrase: Boolean = false,
    val practiceSongId: String = songId,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Null word and grammar are written as JSON null, so those keys are always present.
     */
    fun json(): JSONObject = JSONObject()
        .put("songId", songId).put("screen", screen).put("lineId", lineId)
        .put("phraseOpen", phraseOpen).put("playerMode", playerMode)
        .put("word", word ?: JSONObject.NULL).put("grammar", grammar ?: JSONObject.NULL)
        .put("fromPhrase", fromPhrase).put("practiceSongId", practiceSongId).put("updatedAt", updatedAt)
}

val phraseSections = listOf("Смысл", "Слова", "Правила", "Практика")
val playerModes = listOf("Слушать", "Учить")

// A local point loses to a newer remote one unless both point at the same place.
fun preferLocalNavigation(local: StudyNavigation?, remote: JSONObject?): Boolean {
    if (local == null) return false
    // A local point at least as new as the remote wins; a remote record without updatedAt reads as
    // 0.
    if (remote == null || local.updatedAt >= remote.optLong("updatedAt")) return true
    // Screens map onto the remote stage names, and any other screen counts as learn.
    val stage = when (local.screen) {
        "vocabulary" -> "words"
        "grammar" -> "grammar"
        "exercises" -> "practice"
        else -> "learn"
    }
    if (remote.optString("lessonId") != local.songId || remote.optString("stage") != stage) return false
    // org.json reads a JSON null as the text "null", so that text is turned into an empty string
    // to match a null local value. A newer remote practice stage always wins.
    return when (stage) {
        "learn" -> local.lineId == remote.optInt("line", -1)
        "words" -> (local.word ?: "") == remote.optString("wordKey").takeUnless { it == "null" }.orEmpty()
        "grammar" -> (local.grammar ?: "") == remote.optString("grammarId").takeUnless { it == "null" }.orEmpty()
        else -> false
    }
}

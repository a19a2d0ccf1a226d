package com.lanmeto.app

import org.json.JSONObject

/**
 * practiceSongId defaults to songId, and updatedAt to construction time.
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
     * A null word or grammar is written as JSONObject.NULL, so both keys are always present.
     */
    fun json(): JSONObject = JSONObject()
        .put("songId", songId).put("screen", screen).put("lineId", lineId)
        .put("phraseOpen", phraseOpen).put("playerMode", playerMode)
        .put("word", word ?: JSONObject.NULL).put("grammar", grammar ?: JSONObject.NULL)
        .put("fromPhrase", fromPhrase).put("practiceSongId", practiceSongId).put("updatedAt", updatedAt)
}

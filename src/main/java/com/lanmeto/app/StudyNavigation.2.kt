package com.lanmeto.app

import org.json.JSONObject

val phraseSections = listOf("Смысл", "Слова", "Правила", "Практика")
val playerModes = listOf("Слушать", "Учить")

// A local point loses to a newer remote one unless both point at the same place.
fun preferLocalNavigation(local: StudyNavigation?, remote: JSONObject?): Boolean {
    if (local == null) return false
    // Local wins with no remote, or when at least as new; ties go to local.
    if (remote == null || local.updatedAt >= remote.optLong("updatedAt")) return true
    val stage = when (local.screen) {
        "vocabulary" -> "words"
        "grammar" -> "grammar"
        "exercises" -> "practice"
        else -> "learn"
    }
    // Otherwise local wins only at the same lesson, stage and item; practice never matches.
    if (remote.optString("lessonId") != local.songId || remote.optString("stage") != stage) return false
    return when (stage) {
        "learn" -> local.lineId == remote.optInt("line", -1)
        "words" -> (local.word ?: "") == remote.optString("wordKey").takeUnless { it == "null" }.orEmpty()
        "grammar" -> (local.grammar ?: "") == remote.optString("grammarId").takeUnless { it == "null" }.orEmpty()
        else -> false
    }
}

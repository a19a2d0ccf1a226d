/*
 * Keeps each account's study position in LearningStorage under "navigation:<account>:" keys: a
 * JSON resume point, the open phrase section per song line, and scroll offsets. read turns any
 * parse error or failed check into null instead of throwing. The phrase-section and scroll writers
 * check or clamp their input so their readers accept it.
 */
package com.lanmeto.app

import org.json.JSONObject

class StudyNavigationStore(
    private val storage: LearningStorage,
    private val account: () -> String = { "local" },
) {
    // account() runs on every call, so a change of account switches which entries are read and
    // written.
    private fun key(suffix: String) = "navigation:${account()}:$suffix"

    fun read(): StudyNavigation? = runCatching {
        val raw = storage.get(key("resume")) ?: return null
        require(raw.length < 10_000)
        val item = JSONObject(raw)
        // Blank or literal "null" text for word and grammar becomes null, and a missing
        // practiceSongId falls back to songId.
        val point = StudyNavigation(
            songId = item.getString("songId"),
            screen = item.getString("screen"),
            lineId = item.optInt("lineId", -1),
            phraseOpen = item.optBoolean("phraseOpen"),
            // Karaoke mode is mapped to the default study mode.
            playerMode = item.optString("playerMode", "Учить").takeUnless { it == "Караоке" } ?: "Учить",
            word = item.optString("word").takeIf { it.isNotBlank() && it != "null" },
            grammar = item.optString("grammar").takeIf { it.isNotBlank() && it != "null" },
            fromPhrase = item.optBoolean("fromPhrase"),
            practiceSongId = item.optString("practiceSongId", item.getString("songId")),
            updatedAt = item.getLong("updatedAt"),
        )
        // For example, "song-01" passes, while "Song_1" fails and read returns null.
        require(point.songId.matches(Regex("[-a-z0-9]{1,80}")))
        require(point.screen in setOf("player", "vocabulary", "grammar", "exercises", "daily"))
        require(point.playerMode in playerModes)
        point
    }.getOrNull()

    fun save(point: StudyNavigation) = storage.put(key("resume"), point.json().toString())
    // An absent or unrecognised stored value falls back to the first entry of phraseSections.
    fun phraseSection(songId: String, lineId: Int): String = when (val value = storage.get(key("phrase:$songId:$lineId"))) {
        null -> phraseSections.first()
        in phraseSections -> value
        else -> phraseSections.first()
    }
    fun phraseSection(songId: String, lineId: Int, section: String) {
        require(section in phraseSections)
        storage.put(key("phrase:$songId:$lineId"), section)
    }
    // Non-numeric text reads as 0, and a stored "-5" is clamped to 0.
    fun scroll(scope: String): Int = storage.get(key("scroll:$scope"))?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    fun scroll(scope: String, value: Int) = storage.put(key("scroll:$scope"), value.coerceAtLeast(0).toString())
}

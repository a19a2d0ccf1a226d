/*
 * Validates a JSON bank that maps song ids to core words, then picks the course lexemes whose
 * words are in that bank. parseCoreVocabulary stores each word as its coreWordKey form, which is
 * NFC-normalised and lowercased with Spanish rules. coreVocabularyKeys folds lexeme keys the same
 * way before comparing them, so accents and case match.
 */
package com.lanmeto.app

import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

fun coreWordKey(value: String) =
    Normalizer.normalize(value, Normalizer.Form.NFC)
        .lowercase(Locale.forLanguageTag("es"))

fun parseCoreVocabulary(root: JSONObject): Map<String, List<String>> {
    require(root.length() <= 500)
    return root.keys().asSequence().associateWith { id ->
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,159}")))
        val values = root.getJSONArray(id)
        require(values.length() <= 100)
        List(values.length()) { index ->
            val word = values.getString(index)
            require(word.length in 1..160 && word == word.trim() &&
                word.none { it.isISOControl() })
            coreWordKey(word)
        }.also { require(it.distinct().size == it.size) }
    }
}

fun coreVocabularyKeys(
    index: CourseIndex, selectedSong: Int, bank: Map<String, List<String>>
): Set<String> {
    // -1 selects every song of the course
    val targetSongs = if (selectedSong == -1) index.songs.indices else listOf(selectedSong)
    return targetSongs.flatMap { song ->
        val id = index.songs.getOrNull(song)?.id ?: return@flatMap emptyList()
        val allowed = bank[id].orEmpty().toSet()
        index.lexemes.filter {
            // A lexeme counts only if it occurs in that particular song, and its unfolded key is
            // what gets returned.
            coreWordKey(it.word.key) in allowed && it.occurrences.any { occurrence -> occurrence.songIndex == song }
        }.map { it.word.key }
    }.toSet()
}

package com.lanmeto.app

/** Curated vocabulary entry with grammatical gender / part-of-speech, so a
 *  noun is shown with its article (el/la …). */
data class CourseWord(
    val lemma: String,
    val meaning: String,
    val song: String,
    val example: String,
    val partOfSpeech: String = "",
    val gender: String = "",
    val note: String = "",
    val legacyKeys: List<String> = emptyList(),
    val key: String = lemma
) {
    /**
     * Only entries whose partOfSpeech is exactly "существительное" get an article. For example,
     * lemma "sol" with gender "m" shows "el sol"; any gender besides "m" or "f" shows the bare
     * lemma.
     */
    val displayLabel: String
        get() = when {
            partOfSpeech != "существительное" -> lemma
            gender == "m" -> "el $lemma"
            gender == "f" -> "la $lemma"
            else -> lemma
        }
}

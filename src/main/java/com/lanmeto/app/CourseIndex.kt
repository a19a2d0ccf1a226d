package com.lanmeto.app

class CourseIndex(
    val songs: List<Song>,
    private val dictionary: List<CourseWord>,
    private val morphology: SpanishMorphology,
    val topicTitles: Map<String, String>,
) {
    /**
     * Property initializers run in declaration order, and buildExample (called while `examples`
     * initializes) reads repetitionLocations and topicTitles, so these must stay above `examples`.
     */
    val lexemes: List<CourseLexeme> = buildCourseLexicon(dictionary, songs.map { song -> song.lines.map { it.es } }, morphology)
    private val lexicalByKey = lexemes.associateBy { it.word.key }
    /**
     * Lines containing the "volver a" lexeme are tagged "periphrasis" in buildExample, independent
     * of morphology.
     */
    private val repetitionLocations = (lexicalByKey["volver a"]?.occurrences ?: emptyList())
        .map { it.songIndex to it.lineIndex }
        .toSet()

    val verbKeys: Set<String> = morphology.forms.values
        .flatten()
        .filter { it.kind in setOf("finite", "infinitive", "participle", "gerund") }
        .map { it.lemma }
        .toSet()

    val examples: List<CourseExample> = songs.flatMapIndexed { songIndex, song ->
        song.lines.mapIndexed { lineIndex, line -> buildExample(songIndex, song, lineIndex, line) }
    }

    private val byLocation = examples.associateBy { it.songIndex to it.lineIndex }
    private val grammar = examples
        .flatMap { example -> example.grammarRefs.map { it to example } }
        .groupBy({ it.first }, { it.second })
    /**
     * Occurrences with no matching example are dropped rather than failing.
     */
    private val wordExamples = lexemes.associate { lexeme ->
        lexeme.word.key to lexeme.occurrences.mapNotNull { occurrence -> byLocation[occurrence.songIndex to occurrence.lineIndex] }
    }
    private val wordsByLocation: Map<Pair<Int, Int>, Set<String>> = buildMap<Pair<Int, Int>, MutableSet<String>> {
        for (lexeme in lexemes) {
            for (occurrence in lexeme.occurrences) {
                getOrPut(occurrence.songIndex to occurrence.lineIndex) { linkedSetOf() }.add(lexeme.word.key)
            }
        }
    }

    private fun buildExample(songIndex: Int, song: Song, lineIndex: Int, line: Line): CourseExample {
        val tokens = spanishTokens(line.es)
        val readings = tokens.indices.map { index -> morphology.analyse(tokens, index) }
        val analyses = readings.flatten()
        val lemmas = analyses.map { it.lemma }.toSet()
        val infinitiveVerbs = linkedSetOf<String>()
        val pronouns = setOf("me", "te", "se", "lo", "la", "los", "las", "nos", "os", "le", "les")
        // Finite verbs followed by an infinitive, skipping any clitic pronouns in between
        for (index in tokens.indices) {
            // Finds the token after any run of clitic pronouns that directly follows `index`. With
            // pronouns at index+1 and index+2, next is index+3. With no pronoun, next is index+1.
            val next = generateSequence(index + 1) { it + 1 }
                .takeWhile { it < tokens.size && tokens[it] in pronouns }
                .lastOrNull()
                ?.plus(1)
                ?: index + 1
            if (next < tokens.size && readings[next].any { it.kind == "infinitive" }) {
                // Only finite readings of the token at `index` are recorded, so a pronoun or
                // infinitive there adds nothing.
                infinitiveVerbs += readings[index].filter { it.kind == "finite" }.map { it.lemma }
            }
        }

        val derived = buildSet {
            if (lemmas.any { it == "ser" || it == "estar" }) add("ser-estar")
            // Present readings whose label mentions "auxiliar" do not count as the present tense.
            if (analyses.any { it.kind == "finite" && it.label.startsWith("Presente ·") && !it.label.contains("auxiliar") }) {
                add("present")
            }
            if (analyses.any { it.label.startsWith("Pretérito indefinido") }) add("indefinido")
            if (analyses.any { it.label.startsWith("Pretérito imperfecto") }) add("preterite-imperfect")
            if (analyses.any { it.label.startsWith("Futuro simple") }) add("future-simple")
            if (analyses.any { it.label.contains("subjuntivo", ignoreCase = true) }) add("subjunctive")
            if (analyses.any { it.kind == "gerund" }) add("gerund")
            // haber and the participle may be anywhere on the line; adjacency is not checked.
            if (analyses.any { it.lemma == "haber" && it.label.contains("Presente") } &&
                analyses.any { it.kind == "participle" }
            ) {
                add("present-perfect")
            }
            if (analyses.any { it.kind == "infinitive" && it.label.contains("+") }) add("pronoun-placement")
            // maxOf keeps the range empty for lines under three tokens, so index + 2 stays in
            // bounds. With 5 tokens, index runs 0..2.
            for (index in 0 until maxOf(tokens.size - 2, 0)) {
                if (
                    readings[index].any { it.lemma == "ir" && it.kind == "finite" } &&
                    tokens[index + 1] == "a" &&
                    readings[index + 2].any { it.kind == "infinitive" }
                ) {
                    add("ir-a-infinitive")
                }
            }
            if (songIndex to lineIndex in repetitionLocations) add("periphrasis")
        }
        val grammarRefs = line.grammarRefs
        // Derived tags survive only if they name a known topic, while the line's own grammarRefs
        // are kept as given.
        val topicDerived = derived.filterTo(linkedSetOf()) { it in topicTitles }
        return CourseExample(
            songIndex = songIndex,
            songId = song.id,
            songTitle = song.title,
            lineIndex = lineIndex,
            line = line,
            grammarRefs = (grammarRefs + topicDerived).toSet(),
            infinitiveVerbs = infinitiveVerbs,
        )
    }

    fun wordsAt(songIndex: Int, lineIndex: Int): Set<String> = wordsByLocation[songIndex to lineIndex].orEmpty()
    fun at(songIndex: Int, lineIndex: Int): CourseExample? = byLocation[songIndex to lineIndex]
    fun lexeme(key: String): CourseLexeme? = lexicalByKey[key]
    /**
     * Runs the lexicon builder over the text as a single one-line song and returns the keys of the
     * words it finds.
     */
    fun analyseTextWords(text: String): Set<String> = buildCourseLexicon(dictionary, listOf(listOf(text)), morphology)
        .map { it.word.key }
        .toSet()

    fun grammarReferences(topicId: String): List<CourseExample> = grammar[topicId].orEmpty()
    fun wordReferences(key: String): List<CourseExample> = wordExamples[key].orEmpty()

    fun expressionReferences(expression: String): List<CourseExample> {
        // An exact lexeme key wins. Otherwise every line is scanned for the token sequence.
        lexicalByKey[normalizedSpanish(expression)]?.let { return wordReferences(it.word.key) }
        val phrase = spanishTokens(expression)
        // windowed rejects a size of 0, so an empty phrase must return early.
        if (phrase.isEmpty()) return emptyList()
        return examples.filter { example ->
            spanishTokens(example.line.es).windowed(phrase.size).any { it == phrase }
        }
    }

    fun resolveWordKey(key: String?): String? {
        if (key == null) return null
        val normalized = legacyWordKeys[key] ?: key
        // Legacy keys are mapped first. The first lexeme matching by key or legacy key wins.
        return lexemes.firstOrNull { normalized == it.word.key || normalized in it.word.legacyKeys }?.word?.key
    }

    fun resolveGrammarKey(key: String?): String? {
        if (key == null) return null
        val normalized = legacyGrammarKeys[key] ?: key
        if (normalized in topicTitles) return normalized
        // Falls back to matching titles by normalized text, taking the first entry in map order.
        return topicTitles.entries
            .firstOrNull { normalizedSpanish(it.value) == normalizedSpanish(normalized) }
            ?.key
    }

    fun patternReferences(id: String): List<CourseExample> {
        // "want" matches only lines where querer precedes an infinitive, not every querer
        // occurrence.
        if (id == "want") return examples.filter { "querer" in it.infinitiveVerbs }
        val word = mapOf("want" to "querer", "know" to "saber", "say" to "decir", "have" to "tener")[id]
        if (word != null) return wordReferences(word)
        val topics = when (id) {
            "future" -> listOf("ir-a-infinitive")
            "pronouns" -> listOf("pronouns", "direct-object", "pronoun-placement")
            "repeat" -> listOf("periphrasis")
            "condition" -> listOf("si-present")
            "reflexive" -> listOf("reflexive")
            "negative" -> listOf("negation", "negation-contrast")
            else -> listOfNotNull(resolveGrammarKey(id))
        }
        // Results keep `examples` order, and an example matched by several topics appears once.
        val refs = topics
            .flatMap(::grammarReferences)
            .map { it.key }
            .toSet()
        return examples.filter { it.key in refs }
    }

    fun livingReferences(id: String, source: String): List<CourseExample> = when (id) {
        "live_planes" -> wordReferences("hacer planes")
        "live_querer" -> wordReferences("querer")
        "live_al" -> grammarReferences("contractions")
        "live_si" -> grammarReferences("si-present")
        "live_no_se" -> wordReferences("saber")
        "live_razon" -> wordReferences("tener razón")
        "live_ver" -> grammarReferences("perception-infinitive")
        "live_vez" -> wordReferences("una vez más")
        else -> expressionReferences(source)
    }

    /**
     * Unknown kinds fall back to an expression search on `source`.
     */
    fun referencesFor(request: CourseExampleRequest): List<CourseExample> = when (request.kind) {
        "word" -> wordReferences(request.key)
        "living" -> livingReferences(request.key, request.source)
        "pattern" -> patternReferences(request.key)
        "grammar" -> grammarReferences(request.key)
        else -> expressionReferences(request.source)
    }
}

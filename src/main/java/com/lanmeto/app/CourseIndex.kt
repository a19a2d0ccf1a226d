/*
 * Builds a searchable index over parsed course songs, and loads, orders and validates those songs
 * from a JSON manifest. CourseIndex first builds the lexicon from every Spanish line. It then
 * turns each line into a CourseExample tagged with grammar topics and derives lookup maps by
 * location, word and topic. The referencesFor family of methods answers example requests from
 * those maps. Top-level functions parse the manifest and lesson assets into Song objects, score
 * their difficulty, sort them, map exercise assets to owning songs and group examples.
 */
package com.lanmeto.app

import org.json.JSONObject

/**
 * Every derived property is computed once, eagerly, at construction, so the index reflects the
 * songs and dictionary exactly as passed in.
 */
class CourseIndex(
    val songs: List<Song>,
    private val dictionary: List<CourseWord>,
    private val morphology: SpanishMorphology,
    val topicTitles: Map<String, String>,
) {
    /**
     * Each song contributes one list holding the Spanish text of its lines, so occurrences carry
     * song and line indices matching positions in songs.
     */
    val lexemes: List<CourseLexeme> = buildCourseLexicon(dictionary, songs.map { song -> song.lines.map { it.es } }, morphology)
    private val lexicalByKey = lexemes.associateBy { it.word.key }
    /**
     * Lines where the "volver a" lexeme occurs; buildExample tags them "periphrasis". This must
     * stay above examples, because property initializers run in declaration order and buildExample
     * reads it.
     */
    private val repetitionLocations = (lexicalByKey["volver a"]?.occurrences ?: emptyList())
        .map { it.songIndex to it.lineIndex }
        .toSet()

    /**
     * Lemmas of every verb-like form the morphology knows, whether or not any song uses them.
     */
    val verbKeys: Set<String> = morphology.forms.values
        .flatten()
        .filter { it.kind in setOf("finite", "infinitive", "participle", "gerund") }
        .map { it.lemma }
        .toSet()

    val examples: List<CourseExample> = songs.flatMapIndexed { songIndex, song ->
        song.lines.mapIndexed { lineIndex, line -> buildExample(songIndex, song, lineIndex, line) }
    }

    private val byLocation = examples.associateBy { it.songIndex to it.lineIndex }
    /**
     * Maps each topic id to its examples in song-then-line order, covering both the line's own
     * refs and derived tags.
     */
    private val grammar = examples
        .flatMap { example -> example.grammarRefs.map { it to example } }
        .groupBy({ it.first }, { it.second })
    /**
     * One entry per occurrence, so a lexeme listed twice at the same location yields that example
     * twice; occurrences without a matching example are dropped.
     */
    private val wordExamples = lexemes.associate { lexeme ->
        lexeme.word.key to lexeme.occurrences.mapNotNull { occurrence -> byLocation[occurrence.songIndex to occurrence.lineIndex] }
    }
    /**
     * Linked sets keep keys in lexicon order for each line.
     */
    private val wordsByLocation: Map<Pair<Int, Int>, Set<String>> = buildMap<Pair<Int, Int>, MutableSet<String>> {
        for (lexeme in lexemes) {
            for (occurrence in lexeme.occurrences) {
                getOrPut(occurrence.songIndex to occurrence.lineIndex) { linkedSetOf() }.add(lexeme.word.key)
            }
        }
    }

    /**
     * Analyses one lyric line and merges grammar topics detected from its verb forms with the
     * line's own grammarRefs.
     */
    private fun buildExample(songIndex: Int, song: Song, lineIndex: Int, line: Line): CourseExample {
        val tokens = spanishTokens(line.es)
        // readings keeps one list of possible analyses per token, so adjacent-token checks can
        // index by position; analyses flattens them for whole-line checks.
        val readings = tokens.indices.map { index -> morphology.analyse(tokens, index) }
        val analyses = readings.flatten()
        val lemmas = analyses.map { it.lemma }.toSet()
        val infinitiveVerbs = linkedSetOf<String>()
        val pronouns = setOf("me", "te", "se", "lo", "la", "los", "las", "nos", "os", "le", "les")
        // Finite verbs followed by an infinitive, skipping any clitic pronouns in between
        for (index in tokens.indices) {
            // For "quiero te ver", index 0 skips "te" and next becomes 2; without pronouns,
            // lastOrNull is null and next is index + 1. At the last token next equals tokens.size
            // and the check below fails.
            val next = generateSequence(index + 1) { it + 1 }
                .takeWhile { it < tokens.size && tokens[it] in pronouns }
                .lastOrNull()
                ?.plus(1)
                ?: index + 1
            if (next < tokens.size && readings[next].any { it.kind == "infinitive" }) {
                infinitiveVerbs += readings[index].filter { it.kind == "finite" }.map { it.lemma }
            }
        }

        val derived = buildSet {
            if (lemmas.any { it == "ser" || it == "estar" }) add("ser-estar")
            // Auxiliar present forms are excluded, so a line whose only present form is an
            // auxiliar is not tagged "present".
            if (analyses.any { it.kind == "finite" && it.label.startsWith("Presente ·") && !it.label.contains("auxiliar") }) {
                add("present")
            }
            if (analyses.any { it.label.startsWith("Pretérito indefinido") }) add("indefinido")
            if (analyses.any { it.label.startsWith("Pretérito imperfecto") }) add("preterite-imperfect")
            if (analyses.any { it.label.startsWith("Futuro simple") }) add("future-simple")
            if (analyses.any { it.label.contains("subjuntivo", ignoreCase = true) }) add("subjunctive")
            if (analyses.any { it.kind == "gerund" }) add("gerund")
            // Haber and the participle may be anywhere in the line; adjacency is not checked.
            if (analyses.any { it.lemma == "haber" && it.label.contains("Presente") } &&
                analyses.any { it.kind == "participle" }
            ) {
                add("present-perfect")
            }
            // A "+" in an infinitive's label marks an attached pronoun.
            if (analyses.any { it.kind == "infinitive" && it.label.contains("+") }) add("pronoun-placement")
            // The bound keeps index + 2 inside tokens: for "voy a cantar" (3 tokens) only index 0
            // is tested, and lines under 3 tokens skip the loop.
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
        // Derived tags without an entry in topicTitles are dropped, while the line's explicit
        // grammarRefs are kept unconditionally.
        val topicDerived = derived.filterTo(linkedSetOf()) { it in topicTitles }
        return CourseExample(
            songIndex = songIndex,
            songId = song.id,
            songTitle = song.title,
            lineIndex = lineIndex,
            line = line,
            grammarRefs = (line.grammarRefs + topicDerived).toSet(),
            infinitiveVerbs = infinitiveVerbs,
        )
    }

    fun wordsAt(songIndex: Int, lineIndex: Int): Set<String> = wordsByLocation[songIndex to lineIndex].orEmpty()
    fun at(songIndex: Int, lineIndex: Int): CourseExample? = byLocation[songIndex to lineIndex]
    fun lexeme(key: String): CourseLexeme? = lexicalByKey[key]
    /**
     * Runs the lexicon builder over the text as a one-song, one-line corpus and returns the keys
     * it yields.
     */
    fun analyseTextWords(text: String): Set<String> = buildCourseLexicon(dictionary, listOf(listOf(text)), morphology)
        .map { it.word.key }
        .toSet()

    fun grammarReferences(topicId: String): List<CourseExample> = grammar[topicId].orEmpty()
    fun wordReferences(key: String): List<CourseExample> = wordExamples[key].orEmpty()

    /**
     * An expression that normalizes to a lexeme key uses that lexeme's occurrences; otherwise
     * lines are scanned for the expression's tokens as a contiguous run.
     */
    fun expressionReferences(expression: String): List<CourseExample> {
        lexicalByKey[normalizedSpanish(expression)]?.let { return wordReferences(it.word.key) }
        val phrase = spanishTokens(expression)
        // windowed rejects a size of zero, so empty token lists return early; lines shorter than
        // the phrase produce no windows and never match.
        if (phrase.isEmpty()) return emptyList()
        return examples.filter { example ->
            spanishTokens(example.line.es).windowed(phrase.size).any { it == phrase }
        }
    }

    fun resolveWordKey(key: String?): String? {
        if (key == null) return null
        // Legacy aliases are translated first, then matched against current keys and each lexeme's
        // legacyKeys; the first lexeme in lexicon order wins, and null means no match.
        val normalized = legacyWordKeys[key] ?: key
        return lexemes.firstOrNull { normalized == it.word.key || normalized in it.word.legacyKeys }?.word?.key
    }

    fun resolveGrammarKey(key: String?): String? {
        if (key == null) return null
        // For example "Ser / estar" becomes "ser-estar" here; unknown ids fall back to comparing
        // normalized topic titles.
        val normalized = legacyGrammarKeys[key] ?: key
        if (normalized in topicTitles) return normalized
        return topicTitles.entries
            .firstOrNull { normalizedSpanish(it.value) == normalizedSpanish(normalized) }
            ?.key
    }

    fun patternReferences(id: String): List<CourseExample> {
        // Only lines where querer governs a following infinitive, as found in buildExample, not
        // every use of querer.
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
        // Collecting keys and then filtering examples returns matches in course order, each once,
        // even when an example belongs to several listed topics.
        val refs = topics
            .flatMap(::grammarReferences)
            .map { it.key }
            .toSet()
        return examples.filter { it.key in refs }
    }

    /**
     * Fixed ids map to a word or topic; any other id searches for the source text.
     */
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
     * Unknown kinds fall back to an expression search on request.source.
     */
    fun referencesFor(request: CourseExampleRequest): List<CourseExample> = when (request.kind) {
        "word" -> wordReferences(request.key)
        "living" -> livingReferences(request.key, request.source)
        "pattern" -> patternReferences(request.key)
        "grammar" -> grammarReferences(request.key)
        else -> expressionReferences(request.source)
    }
}

// Reviewed difficulty scores per song id, applied only while the song keeps the reviewed level.
private val reviewedTextScores = mapOf(
    "urok-bde8d981-2be7-49b6-87ad-99feb764669a" to ("A1\u2013A2" to 18.0),
    "lo-que-somos-jazz" to ("A2" to 25.0),
    "vuelvo-a-caer" to ("A2" to 30.0),
    "la-voz-en-la-oscuridad" to ("A2\u2013B1" to 41.0),
    "urok-e3e440f7" to ("B1" to 48.0),
    "manana-empieza-aqui" to ("B1" to 53.0),
    "urok-58987c33-4411-4204-bc5f-e43bd87cadbd" to ("B1" to 58.0),
    "oro-y-sal" to ("B1+" to 66.0),
    "lo-que-fue" to ("B1+" to 71.0),
    "urok-4cf3a091-1c2b-4942-b286-2da61c4e21f7" to ("B1\u2013B2" to 80.0),
    "urok-b6710d1e-bd85-4bda-bf31-5cdb7e4ec138" to ("B1\u2013B2" to 85.0),
    "urok-95a6755d-7939-42a6-862e-6708ab3cdab9" to ("B2" to 91.0),
    "urok-eed68aab-b3e9-430b-acae-bfeaa628cfd1" to ("B2" to 97.0)
)

/**
 * Translates old word ids into current dictionary keys; resolveWordKey applies it before matching.
 */
internal val legacyWordKeys = mapOf("sonreir" to "sonreír", "entenderse" to "entender", "verdad" to "verdad", "razon" to "razón", "sueno" to "sueño", "duda" to "duda", "respuesta" to "respuesta", "no_se" to "no sé qué decir", "tener_razon" to "tener razón", "una_vez_mas" to "una vez más", "por_cumplir" to "por cumplir", "que_vendra" to "qué vendrá", "te_quiero_contar" to "te quiero contar", "a_veces" to "a veces", "decir_verdad" to "decir la verdad", "hacer_planes" to "hacer planes", "ir_bien" to "ir bien", "tener_tiempo" to "tener tiempo", "no_esta_mal" to "no está mal", "tener_dudas" to "tener dudas", "no_siempre" to "no siempre")

/**
 * Translates old grammar ids and display titles into current topic ids; resolveGrammarKey applies
 * it before matching.
 */
internal val legacyGrammarKeys = mapOf("querer_inf" to "infinitive", "presente" to "present", "si_presente" to "si-present", "reflexivo" to "reflexive", "futuro" to "future-simple", "lo_que" to "relative", "al_inf" to "contractions", "pronombres" to "pronouns", "ser_estar" to "ser-estar", "poder_inf" to "infinitive", "relativo_que" to "relative", "saber_que" to "interrogative", "conmigo" to "pronouns", "Presente" to "present", "Futuro simple" to "future-simple", "Ser / estar" to "ser-estar", "Querer + infinitivo" to "infinitive", "Al + infinitivo" to "contractions", "Por + infinitivo" to "por-infinitive", "Ir a + infinitivo" to "ir-a-infinitive", "Volver a + infinitivo" to "periphrasis", "Возвратные глаголы" to "reflexive", "Местоимения" to "pronouns")

/**
 * Positive published numbers win; otherwise the 1-based list position is used.
 */
fun Song.displayNumber(index: Int): Int = number.takeIf { it > 0 } ?: index + 1

/**
 * Accepts only positive whole numbers: 3 or 3.0 gives 3, while 2.5, 0 or a string throws; a
 * missing key gives the fallback.
 */
fun publishedSongNumber(entry: JSONObject, fallback: Int): Int {
    if (!entry.has("number")) return fallback
    val value = entry.get("number")
    require(value is Number && value.toDouble() == value.toInt().toDouble() && value.toInt() > 0) { "Некорректный номер урока" }
    return value.toInt()
}

// Sorts by difficulty, then published number (unnumbered last), then id, then original position.
fun orderCourseSongs(songs: List<Song>): List<Song> {
    val byDifficulty = compareBy<IndexedValue<Song>> { songDifficultyScore(it.value) }
    // Numbers of zero or below sort as Int.MAX_VALUE, after every numbered song.
    val byNumber = byDifficulty.thenBy { it.value.number.takeIf { value -> value > 0 } ?: Int.MAX_VALUE }
    val byId = byNumber.thenBy { it.value.id }
    // The original index as final key gives a total order, so equal songs keep their input order.
    return songs.withIndex().sortedWith(byId.thenBy { it.index }).map { it.value }
}

/**
 * A missing learning object or score gives null, but a present score that is non-numeric, infinite
 * or outside 0..100 throws.
 */
fun parsedLearningScore(root: JSONObject): Double? {
    val score = root.optJSONObject("learning")?.opt("score") ?: return null
    require(score is Number && score.toDouble().isFinite() && score.toDouble() in 0.0..100.0) { "Некорректная оценка сложности текста" }
    return score.toDouble()
}

/**
 * Precedence: an explicit learningScore, then the reviewed table when its level equals the song's
 * level, then a fixed score per level.
 */
fun songDifficultyScore(song: Song): Double {
    song.learningScore?.let { return it }
    reviewedTextScores[song.id]?.takeIf { it.first == song.level }?.let { return it.second }
    // Hyphens become en dashes and spaces are removed, so "A1 - A2" normalizes to "A1–A2" and
    // scores 18.0; unrecognized levels score 50.0.
    return when (song.level.replace('-', '–').replace(" ", "")) {
        "A0", "A1" -> 10.0; "A2" -> 27.0; "B1" -> 53.0; "B2" -> 94.0; "C1" -> 98.0; "C2" -> 100.0; "B1+" -> 68.0; "A1–A2" -> 18.0; "A2–B1" -> 40.0; "B1–B2" -> 80.0; else -> 50.0
    }
}

/**
 * Reads every course's songs in manifest order, loading each lesson through readAsset, then
 * rejects an empty catalogue or repeated ids or lesson assets.
 */
fun parseCourseSongs(manifest: String, readAsset: (String) -> String): List<Song> {
    val courses = JSONObject(manifest).getJSONArray("courses")
    val songs = (0 until courses.length()).flatMap { courseIndex ->
        val songsArray = courses.getJSONObject(courseIndex).getJSONArray("songs")
        (0 until songsArray.length()).map { songIndex ->
            val entry = songsArray.getJSONObject(songIndex)
            val lessonAsset = entry.getString("lessonAsset")
            val lesson = JSONObject(readAsset(lessonAsset))
            val linesArray = lesson.getJSONArray("lines")
            val lines = (0 until linesArray.length()).map { i ->
                val line = linesArray.getJSONObject(i)
                val refs = line.optJSONArray("grammarRefs")
                // startMs is null when absent or JSON null, endMs likewise, and the line id
                // defaults to the 1-based position.
                Line(if (line.isNull("startMs")) null else line.getLong("startMs"), line.optString("section"), line.getString("es"), line.getString("ru"), line.getString("explanation"), refs?.let { (0 until it.length()).map(it::getString) }.orEmpty(), if (line.has("endMs") && !line.isNull("endMs")) line.getLong("endMs") else null, line.optInt("id", i + 1), parsePhraseTeaching(line.optJSONObject("study")))
            }
            val links = lesson.optJSONObject("streamingLinks"); val exercises = entry.optJSONArray("exerciseAssets")
            // The fallback number is the song's 1-based position within its own course, so it
            // restarts for each course.
            Song(lesson.getString("title"), lesson.optString("level", "A1–B1"), lines, safeStreamingLinks(links), entry.getString("audioAsset"), entry.getString("id"), lessonAsset, entry.optString("artist", "Lumen Sessions"), entry.optString("coverResource"), exercises?.let { (0 until it.length()).map(it::getString) }.orEmpty(), number = publishedSongNumber(entry, songIndex + 1), learningScore = parsedLearningScore(lesson))
        }
    }
    require(songs.isNotEmpty()) { "В каталоге нет песен" }
    require(songs.map { it.id }.distinct().size == songs.size) { "Повтор идентификатора песни" }
    require(songs.map { it.lessonAsset }.distinct().size == songs.size) { "Повтор урока в каталоге" }
    return songs
}

fun courseExerciseAssets(manifest: String, songs: List<Song>): List<String> {
    val intro = JSONObject(manifest).optJSONArray("introExerciseAssets")
    val introAssets = intro?.let { (0 until it.length()).map(it::getString) }.orEmpty()
    // Intro assets come first; distinct keeps the first appearance of any asset shared by several
    // songs.
    return (introAssets + songs.flatMap { it.exerciseAssets }).distinct()
}

// Intro exercises are additionally owned by the first song of the first course.
fun courseExerciseOwners(manifest: String, songs: List<Song>): Map<String, Set<String>> {
    val root = JSONObject(manifest)
    // Taken from the raw manifest, not the songs list, and throws if the first course has no
    // songs.
    val firstSongId = root.getJSONArray("courses").getJSONObject(0).getJSONArray("songs").getJSONObject(0).getString("id")
    val introArray = root.optJSONArray("introExerciseAssets")
    val introAssets = introArray?.let { (0 until it.length()).map(it::getString).toSet() }.orEmpty()
    // Owners are the songs that list the asset, plus the first song for intro assets, so every
    // returned asset has at least one owner.
    return courseExerciseAssets(manifest, songs).associateWith { asset ->
        songs.filter { asset in it.exerciseAssets }.map { it.id }.toSet() + if (asset in introAssets) setOf(firstSongId) else emptySet()
    }
}

/**
 * Lines of the same song sharing a lyric context key form one group; groups and their members keep
 * first-appearance order.
 */
fun groupCourseExamples(examples: List<CourseExample>): List<CourseExampleGroup> = examples
    .groupBy { it.songId to lyricContextKey(it.line.es) }
    .values
    .map(::CourseExampleGroup)

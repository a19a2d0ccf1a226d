/*
 * Turns the course's JSON exercise banks and lesson questions into deduplicated exercises and quiz
 * questions, and links each exercise to the course examples whose phrase has the same
 * lyricContextKey. It schedules spaced-repetition answers on learning records, picks the cards
 * that are due and chooses which example to show next. It also reads progress backups and migrates
 * older per-position exercise progress to keys using the vocab_, grammar_, task_ and legacy_
 * prefixes. Separately, it works out which lyric line is playing and what time window a single
 * phrase covers.
 */
package com.lanmeto.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hashes the phrase's lyricContextKey and keeps the first 12 bytes as 24 hex digits, so the same
 * phrase always gets the same "phrase-…" id.
 */
internal fun exerciseId(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(lyricContextKey(text).toByteArray(Charsets.UTF_8))
    .take(12).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    .let { "phrase-$it" }

internal fun parseExerciseBanks(banks: List<String>, bankLessonIds: List<Set<String>> = emptyList()): List<Exercise> {
    // Each bank string must be a JSON array whose items are all objects; getJSONObject throws on
    // anything else.
    val rows = banks.map { json -> JSONArray(json).let { a -> List(a.length()) { a.getJSONObject(it) } } }
    return parseExerciseRows(rows, bankLessonIds)
}

internal fun parseExerciseRows(banks: List<List<JSONObject>>, bankLessonIds: List<Set<String>> = emptyList()): List<Exercise> {
    // Per-bank lesson ids must either be omitted or given for every bank, matched by position.
    require(bankLessonIds.isEmpty() || bankLessonIds.size == banks.size)
    val parsed = banks.flatMapIndexed { bank, rows -> rows.map { row ->
        val es = row.getString("es")
        Exercise(
            ru = row.getString("ru"), es = es, hint = row.optString("hint"),
            explanation = row.optString("explanation"),
            id = row.optString("id").ifBlank { exerciseId(es) },
            grammarRefs = row.optStringSet("grammarRefs"), wordKeys = row.optStringSet("wordKeys"),
            lessonIds = row.optStringSet("lessonIds") + bankLessonIds.getOrElse(bank) { emptySet() }
        )
    } }
    // Rows sharing an id are merged into one exercise: text, hint and explanation come from the
    // first variant, and the three sets are unions over all variants.
    return parsed.groupBy { it.id }.values.map { variants ->
        require(variants.map { lyricContextKey(it.es) }.distinct().size == 1) { "Один ID задания назначен разным фразам" }
        variants.first().copy(
            grammarRefs = variants.flatMap { it.grammarRefs }.toSet(),
            wordKeys = variants.flatMap { it.wordKeys }.toSet(),
            lessonIds = variants.flatMap { it.lessonIds }.toSet()
        )
    }
}

private fun JSONObject.optStringSet(key: String): Set<String> =
    optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) }.toSet() }.orEmpty()

internal fun linkExercises(exercises: List<Exercise>, index: CourseIndex): List<Exercise> {
    val examples = index.examples.groupBy { lyricContextKey(it.line.es) }
    return exercises.map { exercise ->
        val sources = examples[lyricContextKey(exercise.es)].orEmpty()
        // If the phrase matches course examples, its words are collected from each example's song
        // and line position; otherwise the phrase text is analysed directly.
        val words = if (sources.isNotEmpty()) sources.flatMap { index.wordsAt(it.songIndex, it.lineIndex) }.toSet()
            else index.analyseTextWords(exercise.es)
        exercise.copy(
            wordKeys = (words + exercise.wordKeys).filter { index.lexeme(it) != null }.toSet(),
            grammarRefs = (exercise.grammarRefs + sources.flatMap { it.grammarRefs }).filter { it in index.topicTitles }.toSet(),
            lessonIds = exercise.lessonIds + sources.map { it.songId },
            sources = sources
        )
    }
}

internal val sharedTopicKeys: Map<String, String> = mapOf(
    "want" to "infinitive",
    "know" to "interrogative",
    "say" to "pronouns",
    "condition" to "si-present",
    "have" to "present",
    "repeat" to "periphrasis",
    "future" to "ir-a-infinitive",
    "pronouns" to "pronouns",
    "negative" to "negation",
    "reflexive" to "reflexive"
)

internal fun canonicalLearningKey(key: String): String = when {
    // For example "shared_want" becomes "grammar_infinitive", while an unmapped "shared_xyz"
    // becomes "grammar_xyz".
    key.startsWith("shared_") -> "grammar_" + (sharedTopicKeys[key.removePrefix("shared_")] ?: key.removePrefix("shared_"))
    key.startsWith("vocab_") || key.startsWith("grammar_") || key.startsWith("task_") || key.startsWith("legacy_") -> key
    else -> "legacy_$key"
}

internal fun scheduledAnswer(
    old: LearningRecord,
    correct: Boolean,
    now: Long,
    context: String = "",
    song: String = ""
): LearningRecord {
    // The streak is capped at 6 so it always indexes the six intervals below.
    val streak = if (correct) (old.streak + 1).coerceAtMost(6) else 0
    // Correct answers wait 1, 2, 4, 7, 14 or 30 days by streak; a wrong answer comes back after 10
    // minutes. For example, old streak 2 and correct gives streak 3 and a 4-day delay.
    val delay = if (correct) listOf(1L, 2L, 4L, 7L, 14L, 30L)[streak - 1] * 86_400_000L else 10 * 60_000L
    // Нельзя засчитать новый словарный элемент/правило после одного угаданного выбора:
    // он остаётся в активном изучении до короткого, но реального интервального повторения.
    val nextMastery = if (!correct || (streak < 3 && old.mastery != 2)) 1 else 2
    return old.copy(
        mastery = nextMastery,
        attempts = old.attempts + 1,
        correct = old.correct + if (correct) 1 else 0,
        streak = streak,
        dueMs = now + delay,
        updatedMs = now,
        mistakes = if (correct) (old.mistakes - 1).coerceAtLeast(0) else old.mistakes + 1,
        lastContext = context.ifBlank { old.lastContext },
        lastSong = song.ifBlank { old.lastSong }
    )
}

/** Считывает резервную копию прогресса, проверяя размер, формат и ключи записей. */
internal fun parseProgressBackup(text: String): Map<String, LearningRecord> {
    require(text.length <= 2_000_000) { "Слишком большой файл прогресса" }
    val root = JSONObject(text)
    require(root.getString("format") == "aprende-progress" && root.getInt("version") == 1) {
        "Неизвестный формат прогресса"
    }
    val records = root.getJSONObject("records")
    // At most 20,000 records; each key must be 1–240 characters with a canonical prefix, so
    // unconverted "shared_" keys are rejected.
    require(records.length() <= 20_000)
    return records.keys().asSequence().associateWith { key ->
        require(key.length in 1..240 && (
            key.startsWith("vocab_") || key.startsWith("grammar_") || key.startsWith("task_") || key.startsWith("legacy_")
        )) { "Неизвестный ключ прогресса" }
        LearningRecord.parse(records.getJSONObject(key))
    }
}

internal fun legacyExerciseMigration(order: List<String>, values: Map<String, *>): Map<String, LearningRecord> =
    order.mapIndexedNotNull { index, id ->
        val mastery = (values["exercise_$index"] as? Number)?.toInt()?.coerceIn(0, 2) ?: 0
        if (mastery == 0) null else "task_$id" to LearningRecord(mastery)
    }.groupBy({ it.first }, { it.second }).mapValues { (_, records) ->
        records.reduce { selected, record -> if (selected.mastery >= record.mastery) selected else record }
    }

internal fun courseReviewCards(index: CourseIndex, exercises: List<Exercise>): List<ReviewCard> =
    index.lexemes.map { ReviewCard("vocab_${it.word.key}", it.word.displayLabel, "word", index.wordReferences(it.word.key)) } +
    index.topicTitles.keys.map { id -> ReviewCard("grammar_$id", index.topicTitles[id].orEmpty(), "grammar", index.grammarReferences(id)) } +
    exercises.map { ReviewCard("task_${it.id}", it.ru, "exercise", it.sources, it) }

internal fun dueReviewCards(
    cards: List<ReviewCard>,
    state: (String) -> LearningRecord,
    now: Long
): List<ReviewCard> = cards.filter { state(it.key).let { record -> record.mastery > 0 && record.dueMs <= now } }
    .sortedWith(compareByDescending<ReviewCard> { state(it.key).mistakes > 0 }
        .thenBy { state(it.key).dueMs }.thenBy { state(it.key).streak }.thenBy { it.key })

internal fun nextReviewExample(examples: List<CourseExample>, record: LearningRecord): CourseExample? {
    val contexts = groupCourseExamples(examples).map { it.first }
    if (contexts.isEmpty()) return null
    // Contexts are compared as "songId:contextKey", the same form expected in lastContext; each
    // filter falls back to the full list when it would leave nothing.
    val differentContext = contexts.filter { sample ->
        "${sample.songId}:${lyricContextKey(sample.line.es)}" != record.lastContext
    }.ifEmpty { contexts }
    val differentSong = differentContext.filter { sample -> sample.songId != record.lastSong }
        .ifEmpty { differentContext }
    // Детерминированно чередует песни/варианты по числу попыток.
    return differentSong[record.attempts % differentSong.size]
}

internal fun phrasePlaybackWindow(
    lines: List<Line>,
    lineIndex: Int,
    durationMs: Long = 0L
): PlaybackWindow? {
    val current = lines.getOrNull(lineIndex) ?: return null
    val start = current.startMs ?: return null
    // The end is the line's own end, else the next line's start, else the audio duration, each
    // accepted only if after the start. For example, start 5000 with no end, next start 8000 and
    // duration 7000 gives end 8000, trimmed to 7000.
    val end = current.endMs?.takeIf { it > start }
        ?: lines.getOrNull(lineIndex + 1)?.startMs?.takeIf { it > start }
        ?: durationMs.takeIf { it > start }
        ?: return null
    // Если длительность аудио известна, окно не выходит за её пределы.
    val safeEnd = if (durationMs > start) minOf(end, durationMs) else end
    return PlaybackWindow(start, safeEnd)
}

/** Текущая строка воспроизводимого аудио; строки без времени не подсвечиваются, без совпадения — -1. */
internal fun activeLyricLine(lines: List<Line>, position: Long): Int =
    lines.indexOfLast { line ->
        val start = line.startMs ?: return@indexOfLast false
        // A line without an end stays active until a later line starts; the last match wins when
        // lines overlap.
        start <= position && line.endMs.let { end -> end == null || position < end }
    }

internal fun parseCourseQuestions(text: String): List<CourseQuestion> {
    val lessons = JSONObject(text).getJSONArray("lessons")
    return (0 until lessons.length()).flatMap { li ->
        val topic = lessons.getJSONObject(li)
        val extra = topic.optJSONArray("extraQuestions")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
        (listOf(topic) + extra).mapIndexed { source, q ->
            val options = q.getJSONArray("options")
            // Source 0 is the lesson's own question and 1 onwards its extra questions, so ids read
            // "topicId:0", "topicId:1".
            CourseQuestion("${topic.getString("id")}:$source", topic.getString("id"), q.getString("question"),
                List(options.length()) { options.getString(it) }, q.getString("answer"), q.getString("feedback"))
        }
    }
}

/** Выбирает по одному вопросу из разных тем, не больше count вопросов. */
internal fun selectCourseQuestions(
    questions: List<CourseQuestion>,
    attempt: Int,
    count: Int = 10
): List<CourseQuestion> {
    val groups = questions.groupBy { it.topicId }.values.toList()
    if (groups.isEmpty()) return emptyList()
    // Сдвигающаяся формула при каждом повторе меняет последовательность тем и выбранные варианты.
    return (0 until minOf(count, groups.size)).map { ordinal ->
        val group = groups[((attempt.coerceAtLeast(0).toLong() * count + ordinal)
            % groups.size).toInt()]
        // The question within a topic rotates with the attempt number and wraps around at the
        // group's size.
        group[attempt.coerceAtLeast(0) % group.size]
    }
}

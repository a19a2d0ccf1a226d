/*
 * Keeps a learner's course progress in one private preferences file: completion flags, playback
 * bookmarks, exam and error-topic counters, and per-key learning records kept by UnifiedProgress
 * under a "learning_v1_" prefix. Most public lookups pass keys through learningKey, which applies
 * the aliases built in initializeCourse, so initializeCourse should run before mastery or review
 * calls if legacy ids are to resolve. initializeCourse also moves older per-key preferences and a
 * separate grammar preferences file into unified records once, guarded by a marker flag. Song
 * practice shares the same file under "practice_v1_", while the short-study and navigation stores
 * use LessonProgressStudyStorage.
 */
package com.lanmeto.app

import android.content.Context

class LessonProgress(context: Context) {
    private val store = context.getSharedPreferences("lesson_progress_v07", Context.MODE_PRIVATE)
    /**
     * Wraps the preferences file as a LearningStorage whose keys are namespaced with
     * "practice_v1_"; keys() strips the prefix so the practice store sees only its own keys. The
     * lambda reads the current user id from ProgressCloud preferences each time it runs.
     */
    val practice = SongPracticeStore(object : LearningStorage {
        override fun get(key: String) = store.getString("practice_v1_$key", null)
        override fun put(key: String, value: String) {
            store.edit().putString("practice_v1_$key", value).apply()
        }
        override fun keys() = store.all.keys
            .filter { it.startsWith("practice_v1_") }
            .map { it.removePrefix("practice_v1_") }
            .toSet()
    }, { ProgressCloud.preferences(context).getString("user_id", "") ?: "" })
    /**
     * The short-study and navigation stores share this one storage object, backed by a separate
     * preferences file.
     */
    private val studyStorage = LessonProgressStudyStorage(context)
    val shortStudy = ShortStudyStore(studyStorage, { ProgressCloud.preferences(context).getString("user_id", "local") ?: "" })
    val navigation = StudyNavigationStore(studyStorage, { ProgressCloud.preferences(context).getString("user_id", "local") ?: "" })
    private val grammarStore = context.getSharedPreferences("grammar_progress_v2", Context.MODE_PRIVATE)
    /**
     * Uses the same prefix scheme as the practice storage but with "learning_v1_", so both stores
     * live in one file without seeing each other's keys.
     */
    internal val unified = UnifiedProgress(object : LearningStorage {
        override fun get(key: String) = store.getString("learning_v1_$key", null)
        override fun put(key: String, value: String) {
            store.edit().putString("learning_v1_$key", value).apply()
        }
        override fun keys() = store.all.keys
            .filter { it.startsWith("learning_v1_") }
            .map { it.removePrefix("learning_v1_") }
            .toSet()
    })
    var topicIds: List<String> = emptyList()
        private set
    /**
     * Maps legacy ids and old word forms to unified keys; it stays empty until initializeCourse
     * runs.
     */
    private var aliases: Map<String, String> = emptyMap()

    /**
     * An alias takes precedence; otherwise canonicalLearningKey normalizes the raw value.
     */
    private fun learningKey(value: String) = aliases[value] ?: canonicalLearningKey(value)

    /**
     * Done flags are plain booleans kept apart from the unified records.
     */
    fun done(key: String): Boolean {
        return store.getBoolean("done_$key", false)
    }

    fun setDone(key: String, value: Boolean) {
        store.edit().putBoolean("done_$key", value).apply()
    }

    fun mastery(key: String): Int {
        return unified.record(learningKey(key)).mastery
    }

    fun setMastery(key: String, value: Int) {
        unified.mark(learningKey(key), value)
    }

    /**
     * Exercise status is the mastery of the "task_" key, resolved through aliases like any other
     * key.
     */
    fun exerciseStatus(id: String): Int {
        return mastery("task_$id")
    }

    fun setExercise(id: String, value: Int) {
        setMastery("task_$id", value)
    }

    /**
     * Records the answer on the exercise's task key, then raises each referenced grammar topic
     * from 0 to 1 so that seen grammar counts as started; topics already above 0 are left as they
     * are.
     */
    fun recordExercise(exercise: Exercise, correct: Boolean) {
        unified.answer("task_${exercise.id}", correct)
        exercise.grammarRefs.forEach { ref -> if (mastery("grammar_$ref") == 0) unified.mark("grammar_$ref", 1) }
    }

    /**
     * A task counts as checked once its unified record has any attempts, or, for a goal-less task
     * with a question, once that grammar question has been passed.
     */
    fun practiceTaskChecked(task: SongPracticeTask) = unified.record("task_${task.id}").attempts > 0 || (
        task.goal == null && task.question?.let { grammarQuestionPassed(it.topicId, task.questionIndex) } == true
    )

    /**
     * Goal-less tasks without a cloud fingerprint are routed by content: a phrase goes through
     * recordExercise, while a question is recorded on the task key and on grammar progress, using
     * the number of questions that share its topic as the total. If such a task has neither,
     * nothing is recorded. Every other task records only its task key.
     */
    fun recordPracticeAnswer(task: SongPracticeTask, correct: Boolean, questions: List<CourseQuestion>) {
        if (task.goal == null && task.cloudFingerprint == null) {
            task.phrase?.let { recordExercise(it, correct) }
                ?: task.question?.let {
                    unified.answer("task_${task.id}", correct)
                    recordGrammarAnswer(it.topicId, task.questionIndex, correct, questions.count { item -> item.topicId == it.topicId })
                }
        } else unified.answer("task_${task.id}", correct)
    }

    /**
     * Topic ids and aliases are rebuilt on every call; the migration below runs only once.
     */
    fun initializeCourse(index: CourseIndex, legacyExerciseOrder: List<String>) {
        topicIds = index.topicTitles.keys.toList()
        // Maps legacy item ids and word forms onto the unified learning keys.
        aliases = getLessonKnowledge().mapNotNull { item ->
            index.resolveWordKey(item.id)?.let { item.id to "vocab_$it" }
                ?: index.resolveGrammarKey(item.id)?.let { item.id to "grammar_$it" }
        }.toMap() + vocabularyMigrationTargets(index.lexemes)
            .mapKeys { "vocab_${it.key}" }
            .mapValues { "vocab_${it.value}" } + mapOf(
            "live_ver" to "grammar_perception-infinitive", "live_no_se" to "vocab_saber",
            "live_querer" to "grammar_infinitive", "live_razon" to "vocab_tener razón",
            "live_si" to "grammar_si-present", "live_al" to "grammar_contractions",
            "live_vez" to "vocab_una vez más", "live_planes" to "vocab_hacer planes"
        )
        // One-time move of the older per-key preferences into the unified records.
        if (store.getBoolean("unified_learning_migrated_v1", false)) return
        // Legacy keys are read from one snapshot of the file taken before the migration starts
        // writing.
        val snapshot = store.all
        val previous = mutableMapOf<String, LearningRecord>()
        snapshot.filterKeys { it.startsWith("mastery_") }.forEach { (raw, value) ->
            val old = raw.removePrefix("mastery_")
            // Missing or non-numeric values count as 0, and levels above 2 are clamped, so a
            // stored 5 becomes 2; entries at level 0 are skipped.
            val level = (value as? Number)?.toInt()?.coerceIn(0, 2) ?: 0
            if (level == 0) return@forEach
            // Several old keys can alias to the same unified key, so the merge keeps the maximum
            // of each field; for example, mastery 1 and 2 merge to 2, and the streak is capped at
            // 6.
            val key = learningKey(old)
            val record = previous[key] ?: LearningRecord()
            previous[key] = record.copy(
                mastery = maxOf(record.mastery, level),
                attempts = maxOf(record.attempts, store.getInt("shared_attempts_$old", 0)),
                correct = maxOf(record.correct, store.getInt("shared_correct_$old", 0)),
                streak = maxOf(record.streak, store.getInt("review_streak_$old", 0).coerceIn(0, 6)),
                dueMs = maxOf(record.dueMs, store.getLong("review_due_$old", 0L))
            )
        }
        // Legacy exercise records replace any merged record with the same key instead of combining
        // with it.
        legacyExerciseMigration(legacyExerciseOrder, snapshot).forEach { (key, record) -> previous[key] = record }
        // Grammar progress comes from the separate grammar file: a passed topic gets mastery 2,
        // while stage 1 or any mistakes give 1, and the larger mistake count is kept.
        topicIds.forEach { id ->
            val done = grammarStore.getBoolean("passed_$id", false)
            val stage = grammarStore.getBoolean("stage1_$id", false)
            val mistakes = grammarStore.getInt("mistakes_$id", 0)
            if (done || stage || mistakes > 0) {
                val key = "grammar_$id"
                val record = previous[key] ?: LearningRecord()
                previous[key] = record.copy(mastery = maxOf(record.mastery, if (done) 2 else 1), mistakes = maxOf(record.mistakes, mistakes))
            }
            // Stage 1 marks question 0 as passed, and each true "extra_<id>_extra_<n>" flag marks
            // question n+1, so extra 0 becomes question 1.
            if (grammarStore.getBoolean("stage1_$id", false)) {
                store.edit().putBoolean("grammar_q_${id}_0", true).apply()
            }
            grammarStore.all.filterKeys { it.startsWith("extra_${id}_extra_") }
                .forEach { (key, value) ->
                    key.removePrefix("extra_${id}_extra_").toIntOrNull()?.let { index ->
                        if (value == true) store.edit().putBoolean("grammar_q_${id}_${index + 1}", true).apply()
                    }
                }
        }
        // Correct is clamped to attempts before inheriting, so correct 5 with attempts 3 becomes
        // 3.
        previous.forEach { (key, value) ->
            unified.inherit(key, value.copy(correct = minOf(value.correct, value.attempts)))
        }
        // The first song's stages used unprefixed legacy keys, while later songs used "song_<n>_"
        // with a one-based n, so index 1 maps to "song_2_". A stage that already has its own flag
        // is not overwritten.
        index.songs.forEachIndexed { songIndex, song ->
            lessonStages.forEach { (base, _) ->
                val legacy = if (songIndex == 0) base else "song_${songIndex + 1}_$base"
                val key = "stage_${song.id}_$base"
                if (!store.contains("done_$key") && done(legacy)) setDone(key, true)
            }
        }
        // The marker is written last, so an interrupted migration runs again on the next call.
        store.edit().putBoolean("unified_learning_migrated_v1", true).apply()
    }

    fun grammarQuestionPassed(id: String, index: Int): Boolean {
        return store.getBoolean("grammar_q_${id}_$index", false)
    }

    /**
     * Every answer is recorded on the topic, but only correct ones mark the question. Mastery
     * becomes 2 once every index from 0 to total-1 is passed, counting the current one; a total of
     * 0 passes the check at once.
     */
    fun recordGrammarAnswer(id: String, index: Int, correct: Boolean, total: Int) {
        unified.answer("grammar_$id", correct)
        if (!correct) return
        store.edit().putBoolean("grammar_q_${id}_$index", true).apply()
        if ((0 until total).all { it == index || grammarQuestionPassed(id, it) }) {
            unified.put("grammar_$id", unified.record("grammar_$id").copy(mastery = 2))
        }
    }
    /**
     * Clears the passed flags for indexes below total in one edit, then sets the topic's mastery
     * to 1 through mark.
     */
    fun resetGrammarQuestions(id: String, total: Int) {
        val editor = store.edit()
        for (it in 0 until total) editor.remove("grammar_q_${id}_$it")
        editor.apply()
        unified.mark("grammar_$id", 1)
    }
    fun clearGrammarMistakes(id: String) {
        val record = unified.record("grammar_$id")
        unified.put("grammar_$id", record.copy(mistakes = 0, updatedMs = System.currentTimeMillis()))
    }

    /**
     * Skips the write when the song's stored bookmark matches in position, speed and translation
     * and that song is already the last played. Otherwise it stores the bookmark, with a fresh
     * timestamp, both as last played and under its song.
     */
    fun savePlayback(bookmark: PlaybackBookmark) {
        val previous = playback(bookmark.songId)
        if (previous?.positionMs == bookmark.positionMs && previous?.speed == bookmark.speed
            && previous?.translation == bookmark.translation && playback()?.songId == bookmark.songId) return
        val text = bookmark.copy(updatedMs = System.currentTimeMillis()).json()
        store.edit().putString("playback_last", text).putString("playback_${bookmark.songId}", text).apply()
    }

    /**
     * With no song id, returns the last-played bookmark.
     */
    fun playback(songId: String? = null): PlaybackBookmark? {
        return PlaybackBookmark.parse(store.getString(songId?.let { "playback_$it" } ?: "playback_last", null))
    }

    fun exportProgress(): String = unified.exportJson().let { exportProgressSnapshot(it, store.all) }

    /**
     * Runs under courseProgressLock. The update lambda writes each value by its type, skips values
     * of any other type, and returns whether commit succeeded.
     */
    fun restoreProgress(text: String): Int = synchronized(courseProgressLock) {
        restoreProgressAtomically(text, store.all) { updates ->
            store.edit().apply {
                updates.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is String -> putString(key, value)
                    }
                }
            }.commit() == true
        }
    }

    /**
     * For each lemma, takes the highest mastery among its forms and the lemma itself, and writes
     * it, clamped to 0..2, as a "mastery_vocab_" preference. For example, forms at 1 and 2 with
     * the lemma at 0 give 2. Results of 0 write nothing.
     */
    fun migrateVocabulary(lexemes: List<CourseLexeme>) {
        val marker = "vocab_morphology_migrated_v1"
        if (store.getBoolean(marker, false)) return
        val mapping = vocabularyMigrationTargets(lexemes)
        val editor = store.edit()
        mapping.entries.groupBy { it.value }.forEach { (lemma, aliases) ->
            val best = (aliases.map { mastery("vocab_${it.key}") } + mastery("vocab_$lemma")).maxOrNull() ?: 0
            if (best > 0) editor.putInt("mastery_vocab_$lemma", best.coerceIn(0, 2))
        }
        editor.putBoolean(marker, true).apply()
    }
    /**
     * For word and phrase items that resolve to a lexeme, keeps the larger of the legacy and
     * current mastery; a merged value of 0 writes nothing.
     */
    fun migrateLegacyKnowledge(index: CourseIndex) {
        val marker = "course_wide_cards_migrated_v1"
        if (store.getBoolean(marker, false)) return
        val editor = store.edit()
        getLessonKnowledge().filter { it.category == "Слова" || it.category == "Фразы" }.forEach { item ->
            val lexeme = index.resolveWordKey(item.id) ?: return@forEach
            val legacy = mastery(item.id)
            val current = mastery("vocab_$lexeme")
            val merged = maxOf(legacy, current)
            if (merged > 0) editor.putInt("mastery_vocab_$lexeme", merged)
        }
        editor.putBoolean(marker, true).apply()
    }
    fun reviewDue(key: String): Long {
        return unified.record(learningKey(key)).dueMs
    }

    fun reviewStreak(key: String): Int {
        return unified.record(learningKey(key)).streak
    }

    fun recordReview(key: String, remembered: Boolean) {
        unified.answer(learningKey(key), remembered)
    }

    fun practiceVariant(key: String) = store.getInt("practice_variant_$key", 0)
    /**
     * Cycles the variant modulo count, so 2 with a count of 3 goes to 0; a count of 0 or less
     * leaves it unchanged.
     */
    fun nextPracticeVariant(key: String, count: Int) {
        if (count > 0) store.edit().putInt("practice_variant_$key", (practiceVariant(key) + 1) % count).apply()
    }
    fun errorCount(topic: String) = store.getInt("error_count_$topic", 0)
    /**
     * The Long.MAX_VALUE default means a topic that was never recorded is never due.
     */
    fun errorDue(topic: String): Long = store.getLong("error_due_$topic", Long.MAX_VALUE)
    /**
     * Each topic gains one error and becomes due ten minutes from now.
     */
    fun recordErrorTopics(topics: Set<String>) {
        if (topics.isEmpty()) return
        val editor = store.edit()
        topics.forEach { topic ->
            editor.putInt("error_count_$topic", errorCount(topic) + 1)
            editor.putLong("error_due_$topic", System.currentTimeMillis() + 10 * 60_000L)
        }
        editor.apply()
    }
    /**
     * Resolving a topic lowers its count without going below zero and defers it by one day.
     */
    fun resolveErrorTopic(topic: String) {
        store.edit().putInt("error_count_$topic", (errorCount(topic) - 1).coerceAtLeast(0))
            .putLong("error_due_$topic", System.currentTimeMillis() + 24 * 60 * 60_000L).apply()
    }
    /**
     * A value of -1 means no exam has been recorded yet.
     */
    fun examBest() = store.getInt("exam_best", -1)
    fun examLast() = store.getInt("exam_last", -1)
    fun examRuns() = store.getInt("exam_runs", 0)
    /**
     * History is stored as comma-separated scores; unparsable parts are dropped and the last 12
     * are kept.
     */
    fun examHistory() = store.getString("exam_history", "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }.takeLast(12)
    /**
     * A topic that was never examined reports its last answer as correct.
     */
    fun examTopicLastCorrect(id: String) = store.getBoolean("exam_topic_last_$id", true)
    fun examTopicCorrect(id: String) = store.getInt("exam_topic_correct_$id", 0)
    fun examTopicAttempts(id: String) = store.getInt("exam_topic_attempts_$id", 0)
    /**
     * The score is the number of true answers; the last score, best, run count and last-12 history
     * go into one edit. Per-topic counters share that editor, while wrong answers also update
     * unified records directly.
     */
    fun recordExam(answers: Map<String, Boolean>, total: Int) {
        val correct = answers.values.count { it }
        val history = (examHistory() + correct).takeLast(12).joinToString(",")
        val editor = store.edit()
            .putInt("exam_last", correct)
            .putLong("exam_updated_ms", System.currentTimeMillis())
            .putInt("exam_best", maxOf(correct, examBest()))
            .putInt("exam_runs", examRuns() + 1)
            .putString("exam_history", history)
        answers.forEach { (id, ok) ->
            editor.putInt("exam_topic_attempts_$id", examTopicAttempts(id) + 1)
            editor.putBoolean("exam_topic_last_$id", ok)
            if (!ok) {
                // A wrong answer keeps the topic's mastery at least 1 and makes it due now.
                val key = learningKey("shared_$id")
                unified.put(key, unified.record(key).let { it.copy(mastery = maxOf(1, it.mastery), dueMs = System.currentTimeMillis()) })
            }
            if (ok) editor.putInt("exam_topic_correct_$id", examTopicCorrect(id) + 1)
        }
        editor.apply()
    }
    fun sharedAttempts(key: String) = unified.record(learningKey(key)).attempts
    fun sharedCorrect(key: String) = unified.record(learningKey(key)).correct
    fun recordSharedAnswer(key: String, correct: Boolean) {
        unified.answer(learningKey(key), correct)
    }

    /**
     * Integer-keyed exercise levels are stored apart from the unified "task_" mastery; setExercise
     * clamps values to 0..2.
     */
    fun exercise(key: Int): Int {
        return store.getInt("exercise_$key", 0)
    }

    fun setExercise(key: Int, value: Int) {
        store.edit().putInt("exercise_$key", value.coerceIn(0, 2)).apply()
    }

}

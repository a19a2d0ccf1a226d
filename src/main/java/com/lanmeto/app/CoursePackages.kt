/*
 * Checks downloadable song packages and merges them into the course built from bundled assets.
 * extractPreparedPackage unpacks a zip into an empty directory under name, type and size limits,
 * and readPreparedPackage checks that directory's descriptor. loadCourseContent starts from the
 * bundled assets, or from no songs when the manifest sets remoteDelivery. It then folds each
 * package's song, exercises, vocabulary, morphology, grammar topics and practice lessons into
 * mutable collections, in order of export time. validatePreparedContent checks the merged result
 * for completeness, and catalogueFingerprint derives a hash that changes when the package
 * directory listings change.
 */
package com.lanmeto.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * A static local with a null default, so readers must handle content that was never provided;
 * changing the provided value recomposes the whole subtree beneath it.
 */
val LocalCourseContent: ProvidableCompositionLocal<CourseContent?> = staticCompositionLocalOf { null }

internal val courseRepositoryLock = Any()

internal val processCatalogue = CourseCatalogueMemory()

/**
 * getJSONObject throws if any element is not an object, so this also rejects arrays of mixed
 * content.
 */
private fun jsonArrayValues(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

// Removes duplicates by their JSON text, since JSONObject has no value equality.
private fun distinctJson(values: List<JSONObject>): JSONArray = JSONArray(values.distinctBy { it.toString() })

/**
 * Returns nothing and fails by throwing at the first mismatch; number parsing and short cue blocks
 * throw their own exceptions before any require message is reached.
 */
internal fun validatePackageSubtitles(lesson: JSONObject, srt: String) {
    data class Cue(val id: Int, val start: Long, val end: Long, val text: String)

    // Parses "HH:MM:SS,mmm"; for example "00:01:02,345" gives ((0*60+1)*60+2)*1000+345 = 62345.
    // Hours have no upper bound.
    fun millis(value: String): Long {
        val parts = value.split(':', ',').map(String::toLong)
        require(parts.size == 4 && parts[1] in 0..<60 && parts[2] in 0..<60 && parts[3] in 0..<1000)
        return (((parts[0] * 60 + parts[1]) * 60 + parts[2]) * 1000 + parts[3])
    }

    // Drops a byte-order mark and splits on blank lines, tolerating CRLF and whitespace-only
    // separators. Each block needs an index line, a timing line and optional text lines, which are
    // joined with spaces.
    val cues = srt.removePrefix("\uFEFF").trim().split(Regex("\\r?\\n\\s*\\r?\\n")).map { block ->
        val lines = block.lines()
        val (start, end) = lines[1].split(" --> ")
        Cue(lines[0].trim().toInt(), millis(start), millis(end), lines.drop(2).joinToString(" "))
    }
    // Ids must be exactly 1..n in order, so cue id k sits at list index k-1, which the lookup
    // further down relies on.
    require(cues.isNotEmpty() && cues.map(Cue::id) == (1..cues.size).toList()) { "Неверная нумерация субтитров" }
    // Cues may touch, with a start equal to the previous end, but may not overlap or have zero
    // length.
    require(cues.withIndex().all { (index, cue) ->
        cue.start >= 0L && cue.end > cue.start && (index == 0 || cue.start >= cues[index - 1].end)
    }) { "Пересекаются тайм-коды субтитров" }
    val lines = jsonArrayValues(lesson.getJSONArray("lines"))
    // Concatenating all sourceCueIds must give 1..n exactly, so each cue is used once, in order,
    // with none skipped; for example, lines [1,2] and [3] pass for three cues, but [2,1] and [3]
    // fail.
    require(lines.flatMap { line -> line.getJSONArray("sourceCueIds").let { array -> List(array.length(), array::getInt) } } ==
        cues.map(Cue::id)) { "Урок должен сохранять все фрагменты субтитров по порядку" }
    lines.forEach { line ->
        val ids = line.getJSONArray("sourceCueIds")
        val source = List(ids.length()) { cues[ids.getInt(it) - 1] }
        // A line spans its first cue's start to its last cue's end, and its text is compared only
        // after both sides go through lyricContextKey.
        require(line.getLong("startMs") == source.first().start &&
            line.getLong("endMs") == source.last().end &&
            lyricContextKey(line.getString("es")) ==
                lyricContextKey(source.joinToString(" ", transform = Cue::text))) {
            "Текст или тайм-коды строки расходятся с субтитрами"
        }
    }
}

fun readPreparedPackage(directory: File): PreparedSongPackage {
    val descriptorFile = File(directory, "package.json")
    // Checking the size before readText keeps an oversized descriptor from being read into memory.
    require(descriptorFile.isFile && descriptorFile.length() <= 100_000) { "В файле нет описания пакета песни" }
    val descriptor = JSONObject(descriptorFile.readText())
    require(descriptor.optString("format") == "aprende-song" && descriptor.optInt("version") == 1) {
        "Неизвестный формат пакета песни"
    }
    val pack = PreparedSongPackage(directory, descriptor)
    // The id must start with a lowercase letter or digit and is at most 80 characters long.
    require(pack.id.matches(Regex("[a-z0-9][a-z0-9-]{0,79}"))) { "Некорректный идентификатор песни" }
    require(pack.entry.optString("title").isNotBlank() && pack.entry.optString("artist").isNotBlank()) {
        "Не указаны название и исполнитель"
    }
    return pack
}

fun extractPreparedPackage(input: InputStream, target: File) {
    // The target must already exist and be empty, so files from two packages never mix.
    require(target.isDirectory && target.listFiles().orEmpty().isEmpty())
    var total = 0L
    var count = 0
    val names = mutableSetOf<String>()
    ZipInputStream(input.buffered()).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            // The pre-increment counts every entry, so a 21st entry fails even if the earlier ones
            // were valid; a repeated name also fails.
            require(!entry.isDirectory && ++count <= 20 &&
                names.add(entry.name)) { "Некорректный состав пакета" }
            // The pattern has no slash, so every entry lands directly in the target and cannot
            // name a subdirectory.
            require(entry.name.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,100}")) &&
                !entry.name.contains("..")) { "Недопустимое имя файла в пакете" }
            // The type comes from the text after the last dot, compared case-insensitively:
            // "cover.JPG" gets the 12,000,000 limit, and a name without a dot is rejected.
            val limit = when (entry.name.substringAfterLast('.').lowercase()) {
                "mp3" -> 100_000_000L
                "json", "srt" -> 2_000_000L
                "jpg", "jpeg", "png", "webp" -> 12_000_000L
                else -> error("В пакете есть неподдерживаемый файл")
            }
            var size = 0L
            FileOutputStream(File(target, entry.name)).use { output ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    size += read
                    total += read
                    // Sizes are counted from bytes actually read, not from the entry header, and
                    // the check comes before the write, so a chunk that crosses a limit is never
                    // written. Files already written stay in the target after a failure.
                    require(size <= limit && total <= 120_000_000) { "Пакет превышает допустимый размер" }
                    output.write(buffer, 0, read)
                }
            }
            zip.closeEntry()
        }
    }
    // An archive with no entries at all is rejected here, after the stream is closed.
    require(count > 0) { "Пакет пуст" }
}

fun loadCourseContent(readAsset: (String) -> String, packages: List<PreparedSongPackage>): CourseContent {
    val manifest = readAsset("course_manifest.json")
    // With remoteDelivery set, no bundled songs are parsed, and the empty song list also leaves
    // the bundled exercise owners empty.
    val remoteDelivery = JSONObject(manifest).optBoolean("remoteDelivery", false)
    val songs = if (remoteDelivery) mutableListOf<Song>() else parseCourseSongs(manifest, readAsset).toMutableList()
    require(packages.map(PreparedSongPackage::id).distinct().size == packages.size) { "Повтор идентификатора пакета" }
    val overridden = packages.map(PreparedSongPackage::id).toSet()
    // Owners are computed only for bundled songs that no package replaces. The keys are read below
    // as asset paths and the values as owner sets.
    val owners = if (songs.isEmpty()) emptyMap() else courseExerciseOwners(
        manifest,
        songs.filterNot { it.id in overridden }
    )
    // exercises and exerciseOwners are parallel lists: group i belongs to owner set i, and every
    // later add keeps them aligned.
    val exercises = owners.keys.map { path -> jsonArrayValues(JSONArray(readAsset(path))) }.toMutableList()
    val exerciseOwners = owners.values.toMutableList()
    val resources = listOf(
        "course_vocabulary_v1.json",
        "course_word_forms_ru.json",
        "course_morphology_v1.json",
        "course_grammar_v1.json",
        "grammar_lessons_v2.json",
    ).associateWith(readAsset).toMutableMap()
    // The goal practice asset is optional, and a failed read yields an empty object.
    val goalPractice = JSONObject(runCatching { readAsset("song_practice_v1.json") }.getOrDefault("{}"))
    val vocabulary = JSONObject(resources.getValue("course_vocabulary_v1.json"))
    // associateBy keeps the last entry for a repeated lemma.
    val entries = jsonArrayValues(vocabulary.getJSONArray("entries"))
        .associateBy { it.getString("lemma") }
        .toMutableMap()
    val morphology = JSONObject(resources.getValue("course_morphology_v1.json"))
    val morphologyForms = morphology.getJSONObject("forms")
    val contextRules = jsonArrayValues(morphology.getJSONArray("contextRules")).toMutableList()
    val grammar = JSONObject(resources.getValue("course_grammar_v1.json"))
    val topics = jsonArrayValues(grammar.getJSONArray("topics"))
        .associateBy { it.getString("id") }
        .toMutableMap()
    val grammarPractice = JSONObject(resources.getValue("grammar_lessons_v2.json"))
    val practiceLessons = jsonArrayValues(grammarPractice.getJSONArray("lessons"))
        .associateBy { it.getString("id") }
        .toMutableMap()
    // Packages are applied in ascending exportedAt order; one without that field counts as 0 and
    // goes first, so a later export wins wherever snapshots overwrite.
    packages.sortedBy { it.descriptor.optLong("exportedAt") }.forEach { pack ->
        val snapshotExport = pack.descriptor.optString("sharedCards") == "snapshot"
        // The web lesson is taken only when the descriptor names an existing file. Its id must
        // equal the package id, and it is stored under "web-lesson:<id>".
        pack.descriptor.optString("webLessonFile")
            .takeIf { it.isNotBlank() && pack.file(it).isFile }
            ?.let { _ -> pack.text("webLessonFile")?.also {
                require(JSONObject(it).getString("id") == pack.id)
                resources["web-lesson:${pack.id}"] = it
            } }
        val song = pack.song()
        // A bundled song with the same id is replaced in place; otherwise the song is appended.
        songs.indexOfFirst { it.id == pack.id }.let { index ->
            if (index >= 0) songs[index] = song else songs.add(song)
        }
        pack.text("practiceFile")?.let { goalPractice.put(pack.id, JSONArray(it)) }
        // The !! makes a missing exercise text fail with a NullPointerException.
        val newExercises = jsonArrayValues(JSONArray(pack.text("exerciseFile", true)!!))
        val exerciseIds = newExercises.map { it.optString("id") }.filter(String::isNotBlank).toSet()
        // In a snapshot, lesson ids given earlier to exercises with the same ids are kept, then
        // those earlier rows are removed from every group, so the incoming copy is the only one.
        // Without a snapshot, same-id rows can coexist.
        val preservedOwners = if (snapshotExport) {
            parseExerciseRows(exercises, exerciseOwners)
                .filter { it.id in exerciseIds }
                .associate { it.id to it.lessonIds }
        } else {
            emptyMap()
        }
        if (snapshotExport) {
            exercises.indices.forEach { index ->
                exercises[index] = exercises[index].filterNot { it.optString("id") in exerciseIds }
            }
        }
        exercises.add(newExercises.map {
            // A row without an id gets one derived from its Spanish text, so preserved owners can
            // still match it.
            val id = it.optString("id").takeIf(String::isNotBlank) ?: exerciseId(it.getString("es"))
            val declared = it.optJSONArray("lessonIds")?.let { ids -> List(ids.length()) { index -> ids.getString(index) }.toSet() }
                ?: emptySet()
            // Each row is copied through its text before lessonIds is set, so the parsed package
            // objects are not changed. For example, declared ["a"], preserved ["b"] and package
            // "song-x" give ["a","b","song-x"].
            JSONObject(it.toString()).put(
                "lessonIds",
                JSONArray(declared + preservedOwners[id].orEmpty() + pack.id)
            )
        })
        exerciseOwners.add(setOf(pack.id))
        pack.text("vocabularyFile")?.let { vocabularyText ->
            jsonArrayValues(JSONObject(vocabularyText).getJSONArray("entries")).forEach { entry ->
                val key = entry.getString("lemma")
                val existing = entries[key]
                // A snapshot overwrites the entry. Otherwise a meaning not yet listed is appended
                // only when part of speech and gender agree, e.g. "дом" and "жилище" become "дом;
                // жилище".
                if (existing == null || snapshotExport) {
                    entries[key] = entry
                } else {
                    // The part-of-speech and gender check runs only when the meaning is new; a
                    // repeated meaning is skipped silently. The existing object is changed in
                    // place.
                    if (entry.getString("meaning") !in existing.getString("meaning").split("; ")) {
                        require(existing.optString("partOfSpeech") == entry.optString("partOfSpeech") &&
                            existing.optString("gender") == entry.optString("gender")) {
                            "Противоречивый разбор слова $key"
                        }
                        existing.put("meaning", "${existing.getString("meaning")}; ${entry.getString("meaning")}")
                    }
                }
            }
        }
        pack.text("morphologyFile")?.let { morphologyText ->
            val incoming = JSONObject(morphologyText)
            val incomingForms = incoming.getJSONObject("forms")
            incomingForms.keys().forEach { form ->
                val readings = morphologyForms.optJSONArray(form)?.let(::jsonArrayValues).orEmpty()
                // Existing readings come first, and incoming readings whose JSON text matches an
                // existing one are dropped.
                morphologyForms.put(form, distinctJson(readings + jsonArrayValues(incomingForms.getJSONArray(form))))
            }
            // Context rules are simply appended here; duplicates are removed once, when the merged
            // result is written back.
            contextRules.addAll(jsonArrayValues(incoming.getJSONArray("contextRules")))
        }
        pack.text("grammarFile")?.let { grammarText ->
            jsonArrayValues(JSONObject(grammarText).getJSONArray("topics")).forEach { topic ->
                val id = topic.getString("id")
                val existing = topics[id]
                if (existing == null || snapshotExport) {
                    topics[id] = topic
                } else {
                    // Outside a snapshot, a topic may only add usage examples, and its rule text
                    // must match exactly.
                    require(existing.getString("rule") == topic.getString("rule")) {
                        "Пакет пытается заменить существующее правило: $id"
                    }
                    val examples = jsonArrayValues(existing.getJSONArray("usageExamples")) +
                        jsonArrayValues(topic.getJSONArray("usageExamples"))
                    existing.put("usageExamples", distinctJson(examples))
                }
            }
        }
        pack.text("grammarPracticeFile")?.let { practiceText ->
            jsonArrayValues(JSONObject(practiceText).getJSONArray("lessons")).forEach { lesson ->
                val id = lesson.getString("id")
                val existing = practiceLessons[id]
                if (existing == null) {
                    practiceLessons[id] = lesson
                } else {
                    // A lesson object doubles as its first question, and extraQuestions holds the
                    // rest, so index 0 is the lesson itself.
                    val existingQuestions = listOf(existing) + (existing.optJSONArray("extraQuestions")?.let(::jsonArrayValues).orEmpty())
                    val incomingQuestions = listOf(lesson) + (lesson.optJSONArray("extraQuestions")?.let(::jsonArrayValues).orEmpty())
                    if (snapshotExport) {
                        // Questions are keyed by nativeQuestionIndex, defaulting to their
                        // position. An incoming question with index 2 replaces the existing third
                        // question, while unmatched existing ones stay.
                        val incomingByIndex = incomingQuestions.mapIndexed { index, question ->
                            question.optInt("nativeQuestionIndex", index) to question
                        }.toMap()
                        val mergedQuestions = existingQuestions.mapIndexed { index, question ->
                            incomingByIndex[question.optInt("nativeQuestionIndex", index)] ?: question
                        }.toMutableList()
                        fun signature(question: JSONObject) = JSONArray()
                            .put(question.getString("question"))
                            .put(question.getString("answer"))
                            .put(question.getJSONArray("options"))
                            .toString()
                        val signatures = mergedQuestions.map(::signature).toSet()
                        // A question counts as new only if its text, answer and options together
                        // differ from every merged one, so replacements already placed are not
                        // added twice.
                        mergedQuestions += incomingQuestions.filter { signature(it) !in signatures }
                        // The first merged question becomes the lesson, keeping the lesson id and
                        // using the incoming module, or the existing one if the incoming lesson
                        // has none.
                        val merged = JSONObject(mergedQuestions.first().toString())
                            .put("id", id)
                            .put("module", lesson.optString("module", existing.optString("module")))
                        // Putting extraQuestions after the copy replaces any extraQuestions that
                        // the first question carried.
                        merged.put("extraQuestions", JSONArray(mergedQuestions.drop(1)))
                        practiceLessons[id] = merged
                    } else {
                        val existingQuestionText = existingQuestions.map { it.getString("question") }.toSet()
                        val additional = incomingQuestions
                            .filter { it.getString("question") !in existingQuestionText }
                            .map {
                                // Added questions keep only these four fields, so
                                // nativeQuestionIndex and other fields are dropped.
                                JSONObject()
                                    .put("question", it.getString("question"))
                                    .put("options", it.getJSONArray("options"))
                                    .put("answer", it.getString("answer"))
                                    .put("feedback", it.getString("feedback"))
                            }
                        existing.put("extraQuestions", JSONArray(existingQuestions.drop(1) + additional))
                    }
                }
            }
        }
    }
    // The maps are insertion-ordered, so a replaced key keeps its original position in the written
    // arrays.
    vocabulary.put("entries", JSONArray(entries.values.toList()))
    morphology.put("contextRules", distinctJson(contextRules))
    grammar.put("topics", JSONArray(topics.values.toList()))
    grammarPractice.put("lessons", JSONArray(practiceLessons.values.toList()))
    resources["course_vocabulary_v1.json"] = vocabulary.toString()
    resources["course_morphology_v1.json"] = morphology.toString()
    resources["course_grammar_v1.json"] = grammar.toString()
    resources["grammar_lessons_v2.json"] = grammarPractice.toString()
    val orderedSongs = orderCourseSongs(songs)
    resources["song_practice_v1.json"] = goalPractice.toString()
    val content = CourseContent(orderedSongs, parseExerciseRows(exercises, exerciseOwners), resources)
    // The parse result is discarded; the call runs only so that it can throw on practice that does
    // not fit the merged index.
    packages.forEach { pack ->
        pack.text("practiceFile")?.let { practice ->
            parseGoalPractice(JSONObject().put(pack.id, JSONArray(practice)).toString(), content.index, true)
        }
    }
    return content
}

fun validatePreparedContent(content: CourseContent) {
    // Duplicate song ids fail the whole check.
    require(content.songs.map(Song::id).distinct().size == content.songs.size)
    val index = content.index
    // Accessed only for their checks; the values are not used here.
    content.goalTasks
    content.webTasks

    val vocabulary = jsonArrayValues(
        JSONObject(content.text("course_vocabulary_v1.json")).getJSONArray("entries")
    )
    vocabulary.forEach { word ->
        require(word.optString("lemma").isNotBlank() && word.optString("meaning").isNotBlank() &&
            word.optString("partOfSpeech").isNotBlank()) { "Не хватает описания словарной статьи" }
        // A noun must have gender "m" or "f"; other parts of speech need none.
        require(word.optString("partOfSpeech") != "существительное" || word.optString("gender") in setOf("m", "f")) {
            "Не указан род существительного"
        }
    }
    val translatedLemmas = parseCourseWords(
        content.text("course_vocabulary_v1.json"),
        content.text("course_word_forms_ru.json")
    ).map { it.lemma }.toSet()
    val morphology = parseCourseMorphology(content.text("course_morphology_v1.json"))
    // Form keys must already be normalized, and every reading's lemma must be a translated
    // vocabulary word.
    require(morphology.forms.all { (form, readings) ->
        form == normalizedSpanish(form) && readings.isNotEmpty() && readings.all {
            it.lemma in translatedLemmas && it.label.isNotBlank()
        }
    }) { "В словаре форм есть разбор без перевода или грамматической подписи" }
    require(index.lexemes.all { it.word.meaning != "Перевод пока не добавлен" && !it.word.key.startsWith("surface:") }) {
        "В песне есть слова без перевода или с неуточнённым разбором"
    }

    val questions = parseCourseQuestions(content.text("grammar_lessons_v2.json"))
    // Every topic in the index needs at least one practice question.
    require(index.topicTitles.keys.all { topic -> questions.any { it.topicId == topic } }) {
        "Для нового правила нет проверочных заданий"
    }
    questions.forEach { question ->
        require(question.topicId in index.topicTitles && question.options.size >= 2 &&
            question.options.distinct().size == question.options.size && question.answer in question.options &&
            question.feedback.isNotBlank()) { "Некорректное проверочное задание" }
    }
    val topics = jsonArrayValues(JSONObject(content.text("course_grammar_v1.json")).getJSONArray("topics"))
    topics.forEach { topic ->
        require(topic.optString("title").isNotBlank() && topic.optString("rule").isNotBlank()) { "Не хватает описания правила" }
        val examples = topic.getJSONArray("usageExamples")
        // Every topic needs at least four examples, each with both Spanish and Russian text.
        require(examples.length() >= 4 && jsonArrayValues(examples).all { it.optString("es").isNotBlank() && it.optString("ru").isNotBlank() }) {
            "Для нового правила нужно не менее четырёх примеров с переводом"
        }
    }
    val practiceKeys = content.exerciseBank.map { lyricContextKey(it.es) }.toSet()

    content.songs.forEach { song ->
        require(song.lines.map(Line::id).let { ids -> ids.distinct().size == ids.size && ids.all { it > 0 } }) {
            "Идентификаторы фраз должны быть уникальны"
        }
        // Start times may repeat but never decrease, and the first one must be at least 0. An end
        // time, when present, must come strictly after its start.
        var previousStart = -1L
        song.lines.forEach { line ->
            require(line.es.isNotBlank() && line.ru.isNotBlank() && line.explanation.isNotBlank()) {
                "Не хватает перевода или объяснения строки"
            }
            val start = line.startMs
            require(start != null && start >= 0L && start >= previousStart && (line.endMs == null || line.endMs > start)) {
                "Некорректные тайм-коды"
            }
            previousStart = start
            require(line.grammarRefs.isNotEmpty() && line.grammarRefs.all { it in index.topicTitles }) {
                "У строки нет корректной грамматической карточки"
            }
            // Each song line must match an exercise under the same lyric key.
            require(lyricContextKey(line.es) in practiceKeys) { "Для строки песни нет учебного задания" }
        }
    }
    linkExercises(content.exerciseBank, index).forEach { task ->
        require(task.grammarRefs.isNotEmpty() && task.grammarRefs.all { it in index.topicTitles }) {
            "У задания нет грамматических связей"
        }
    }
}

/**
 * Directories are taken in the given order, and only their direct children count. A content change
 * that keeps both the size and the modification time leaves the hash unchanged.
 */
fun catalogueFingerprint(root: File, directories: List<File>, build: Int): String =
    referenceHash(JSONArray().put(root.absolutePath).put(build).also { key ->
        directories.forEach { directory ->
            key.put(directory.name)
            directory.listFiles().orEmpty().sortedBy(File::getName).forEach { file ->
                key.put(JSONArray().put(file.name).put(file.isFile).put(file.length()).put(file.lastModified()))
            }
        }
    }.toString())

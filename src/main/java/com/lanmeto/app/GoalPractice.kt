/*
 * Turns a JSON object that maps lesson ids to arrays of task rows into SongPracticeTask values,
 * checking each row against a CourseIndex, and then filters those tasks by goal. Unknown lessons,
 * and source lines that are missing or whose text key differs, are skipped, or throw when strict
 * is set. Every other invalid row always throws. Each valid row becomes a phrase Exercise or a
 * multiple-choice CourseQuestion, tied to the one lesson and source location it came from.
 * goalPracticeForSong narrows what practiceTaskForSong returns by goal, and "all" keeps every
 * task.
 */
package com.lanmeto.app

import org.json.JSONObject

val practiceGoals = linkedMapOf(
    "all" to "Все цели",
    "meaning" to "Понимание текста",
    "vocabulary" to "Лексика в контексте",
    "grammar" to "Грамматический выбор",
    "transfer" to "Применение в новой ситуации"
)

fun parseGoalPractice(
    text: String,
    index: CourseIndex,
    strict: Boolean = false
): List<SongPracticeTask> {
    val root = JSONObject(text)
    val tasks = mutableListOf<SongPracticeTask>()
    root.keys().forEach { songId ->
        val songIndex = index.songs.indexOfFirst { it.id == songId }
        if (songIndex < 0) {
            if (strict) throw IllegalArgumentException("В практике указан неизвестный урок")
            return@forEach
        }
        val array = root.getJSONArray(songId)
        // More than 1000 rows for one lesson always throws, even when strict is off.
        if (array.length() > 1000) throw IllegalArgumentException("Слишком много заданий в пакете")
        repeat(array.length()) { position ->
            val row = array.getJSONObject(position)
            val id = row.getString("id")
            val goal = row.getString("goal")
            // The id must start with a lowercase letter or digit, followed by up to 159 lowercase
            // letters, digits, colons or hyphens, so at most 160 characters: "song1:t-2" passes
            // and "Song1" fails.
            if (!Regex("[a-z0-9][a-z0-9:-]{0,159}").matches(id) || !practiceGoals.containsKey(goal) || goal == "all") {
                throw IllegalArgumentException("Неверные ID или цель задания")
            }
            // lineIndex is -1 when no line has the row's sourceLineId, and the null check on
            // location decides whether the row survives.
            val lineIndex = index.songs[songIndex].lines.indexOfFirst { sourceLine -> sourceLine.id == row.getInt("sourceLineId") }
            val location = index.at(songIndex, lineIndex)
            // Skip (or reject in strict mode) tasks whose source line is gone or no longer matches
            if (location == null || (
                    row.has("sourceEs") &&
                        lyricContextKey(row.getString("sourceEs")) != lyricContextKey(location.line.es)
                    )
            ) {
                if (strict) throw IllegalArgumentException("Исходная строка задания изменилась или отсутствует")
                return@repeat
            }
            val refs = row.optJSONArray("grammarRefs")
                ?.let { grammar -> (0 until grammar.length()).map(grammar::getString).toSet() }
                ?: setOf(row.getString("topic"))
            // Every reference must be a key of index.topicTitles.
            if (refs.isEmpty() || !refs.all { topic -> index.topicTitles.containsKey(topic) }) {
                throw IllegalArgumentException("Нет правила для задания")
            }
            val prompt = row.getString("prompt")
            val answer = row.getString("answer")
            val explanation = row.getString("explanation")
            if (prompt.isBlank() || answer.isBlank() || explanation.isBlank()) {
                throw IllegalArgumentException("Задание не заполнено")
            }
            val lessons = setOf(songId)
            if (row.getString("kind") == "phrase") {
                tasks += SongPracticeTask(
                    id,
                    lessons,
                    Exercise(
                        prompt, answer, row.optString("hint"),
                        explanation, id, refs, index.analyseTextWords(answer),
                        listOf(location), lessons
                    ),
                    sources = listOf(location),
                    goal = goal
                )
            } else if (row.getString("kind") == "choice") {
                val optionArray = row.getJSONArray("options")
                val options = (0 until optionArray.length()).map(optionArray::getString)
                // Options must number 2 to 8, be distinct and non-blank, and contain the answer
                // exactly: ["ser","estar"] with answer "ser" passes, while ["ser","ser"] fails.
                if (options.size !in 2..8 || options.distinct().size != options.size ||
                    answer !in options || options.any(String::isBlank)
                ) {
                    throw IllegalArgumentException("Некорректные варианты ответа")
                }
                tasks += SongPracticeTask(
                    id, lessons,
                    question = CourseQuestion(
                        id, row.optString("topic", refs.first()), prompt,
                        options, answer, explanation
                    ),
                    sources = listOf(location),
                    goal = goal,
                    explicitGrammarRefs = refs
                )
            } else {
                throw IllegalArgumentException("Неизвестный вид задания")
            }
        }
    }
    // Ids are checked across all lessons together, so the same id under two lessons throws.
    if (tasks.map(SongPracticeTask::id).distinct().size != tasks.size) {
        throw IllegalArgumentException("Повтор идентификатора задания")
    }
    return tasks
}

fun goalPracticeForSong(
    tasks: List<SongPracticeTask>,
    songId: String,
    filter: String,
    goal: String
) = practiceTaskForSong(tasks, songId, filter).filter {
    // Goal "all" keeps every task that practiceTaskForSong returns.
    goal == "all" || it.goal == goal
}

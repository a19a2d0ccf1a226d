/*
 * Holds the raw course texts and parses them lazily into the course index, exercises, questions
 * and practice task lists, each computed once on first access. Most of these views read index, so
 * the first access also parses the grammar, vocabulary, word-form and morphology texts.
 */
package com.lanmeto.app

import org.json.JSONObject

class CourseContent(
    val songs: List<Song>,
    val exerciseBank: List<Exercise>,
    internal val texts: Map<String, String>,
    var warnings: List<String> = emptyList()
) {
    /**
     * getValue throws when the name is absent, so a missing required text fails the first lazy
     * view that reads it.
     */
    fun text(name: String): String = texts.getValue(name)

    /** Practice tasks from every text whose key starts with "web-lesson:". */
    val webTasks: List<SongPracticeTask> by lazy {
        texts.filterKeys { it.startsWith("web-lesson:") }.values.flatMap { parseWebPractice(it, index) }
    }
    val goalTasks: List<SongPracticeTask> by lazy {
        // A missing goal practice text falls back to an empty JSON object instead of throwing.
        parseGoalPractice(texts["song_practice_v1.json"] ?: "{}", index)
    }
    val linkedExercises: List<Exercise> by lazy { linkExercises(exerciseBank, index) }
    val questions: List<CourseQuestion> by lazy { parseCourseQuestions(text("grammar_lessons_v2.json")) }
    val practiceTasks: List<SongPracticeTask> by lazy {
        canonicalPracticeTasks(index, linkedExercises, questions, this)
    }

    /** Grammar topic titles are keyed by topic id. */
    val index: CourseIndex by lazy {
        val topics = JSONObject(text("course_grammar_v1.json")).getJSONArray("topics")
        CourseIndex(
            songs,
            parseCourseWords(text("course_vocabulary_v1.json"), text("course_word_forms_ru.json")),
            parseCourseMorphology(text("course_morphology_v1.json")),
            (0 until topics.length()).associate {
                // Each topic must have an id and a title, or getString throws; with duplicate ids
                // the later title wins.
                topics.getJSONObject(it).getString("id") to topics.getJSONObject(it).getString("title")
            }
        )
    }
}

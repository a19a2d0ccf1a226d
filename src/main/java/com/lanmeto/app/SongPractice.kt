/*
 * Builds practice tasks from exercises and grammar questions, tagging each with its song ids;
 * practiceTaskForSong narrows them to one song and kind, and practiceTaskLocation picks where to
 * resume.
 */
package com.lanmeto.app

fun songPracticeTasks(
    index: CourseIndex,
    exercises: List<Exercise>,
    questions: List<CourseQuestion>
): List<SongPracticeTask> {
    // Exercise lesson ids not in the course index are dropped by the intersect below.
    val courseSongs = index.songs.map { it.id }.toSet()
    val gapTasks = exercises.map { exercise ->
        SongPracticeTask(
            id = exercise.id,
            lessonIds = exercise.lessonIds.intersect(courseSongs),
            phrase = exercise,
            sources = exercise.sources,
        )
    }
    val testTasks = questions.groupBy { it.topicId }.flatMap { (topic, values) ->
        val references = index.grammarReferences(topic)
        val songIds = references.map { it.songId }.toSet()
        // For topic "past" the second question gets id grammar-past-1.
        values.mapIndexed { position, question ->
            SongPracticeTask(
                id = "grammar-$topic-$position",
                lessonIds = songIds,
                question = question,
                questionIndex = position,
                sources = references,
            )
        }
    }
    return gapTasks + testTasks
}

fun practiceTaskForSong(
    tasks: List<SongPracticeTask>,
    songId: String,
    filter: String = "all"
) = tasks.filter { songId in it.lessonIds && (filter == "all" || it.kind == filter) }

/**
 * A saved id no longer in the list falls back to the first task; an empty list gives null.
 */
fun practiceTaskLocation(tasks: List<SongPracticeTask>, savedId: String?) =
    tasks.firstOrNull { it.id == savedId } ?: tasks.firstOrNull()

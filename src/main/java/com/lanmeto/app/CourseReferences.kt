package com.lanmeto.app

import java.io.File

object CourseReferences {
    /**
     * Volatile so other threads see the instance swapped in by use().
     */
    @Volatile
    var current = System.getProperty("course.reference.fixture")
        ?.let { path -> parseReferenceData(File(path).readText()) }
        ?: CourseReferenceData()
        private set

    val ready: Boolean get() = current.revision > 0

    fun use(data: CourseReferenceData) {
        current = data
    }
}

package com.lanmeto.app

/** Keeps the last loaded course content together with its key. */
class CourseCatalogueMemory {
    /**
     * Null until loaded; the key and content change together as one pair.
     */
    var entry: Pair<String, CourseContent>? = null
}

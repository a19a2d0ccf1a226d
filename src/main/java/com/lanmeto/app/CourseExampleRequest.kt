/*
 * A course example request, named by title, kind, key and an optional source.
 */
package com.lanmeto.app

data class CourseExampleRequest(
    val title: String,
    val kind: String,
    val key: String,
    val source: String = "",
)

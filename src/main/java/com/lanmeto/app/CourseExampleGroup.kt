/*
 * Groups examples under the first one's key; an empty list makes first throw.
 */
package com.lanmeto.app

data class CourseExampleGroup(val examples: List<CourseExample>) {
    val first: CourseExample get() = examples.first()
    val key: String get() = first.key
}

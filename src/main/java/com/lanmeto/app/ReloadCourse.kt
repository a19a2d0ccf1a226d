/*
 * Restores the stored course references, then loads the course content.
 */
package com.lanmeto.app

suspend fun reloadCourse(activity: MainActivity): CourseContent {
    CourseReferenceStore.restore(activity)
    return CourseRepository(activity).load()
}

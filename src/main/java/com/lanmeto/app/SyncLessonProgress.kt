/*
 * Syncs a fresh LessonProgress for the given course straight through ProgressCloud.
 */
package com.lanmeto.app

suspend fun syncLessonProgress(activity: MainActivity, content: CourseContent) {
    // Sync failures are ignored.
    runCatching { ProgressCloud.syncDirect(activity, LessonProgress(activity), content) }
}

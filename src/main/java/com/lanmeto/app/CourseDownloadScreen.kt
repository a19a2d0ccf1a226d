/*
 * Shows the cloud account screen for the course content, remembering one LessonProgress across
 * recompositions and passing an empty callback.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun CourseDownloadScreen(content: CourseContent) {
    val context = LocalContext.current
    val progress = remember { LessonProgress(context) }
    CloudAccountScreen(progress, content) { }
}

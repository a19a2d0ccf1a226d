/*
 * Re-reads course access once a second and switches between the learning screens and the cloud
 * account screen whenever the status changes.
 */
package com.lanmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** Shows the learning screens while course access is allowed, otherwise the account screen. */
@Composable
fun CourseAccessGate(content: CourseContent, learning: @Composable () -> Unit) {
    val context = LocalContext.current
    // This is read once on creation, so the first frame shows the right screen before the polling
    // loop runs.
    var access by remember { mutableStateOf(CourseAccess.status(context)) }

    // Keyed on context: the loop is cancelled when the gate leaves composition and restarts only
    // when the context changes.
    LaunchedEffect(context) {
        while (true) {
            access = CourseAccess.status(context)
            delay(1_000)
        }
    }

    if (access.allowed) learning() else {
        val account = remember { LessonProgress(context) }
        CloudAccountScreen(account, content) {}
    }
}

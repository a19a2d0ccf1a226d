package com.lanmeto.app

import androidx.compose.runtime.Composable

@Composable
fun CourseHost(content: CourseContent, courseSongs: List<Song>, exercises: List<Exercise>) {
    // AprendeTheme wraps the whole body so every screen inside shares the app theme; the learning
    // screens show only while course access is allowed.
    AprendeTheme { CourseAccessGate(content) { CourseAppBody(content, courseSongs, exercises) } }
}

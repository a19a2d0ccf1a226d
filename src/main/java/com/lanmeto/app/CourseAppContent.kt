package com.lanmeto.app

import androidx.compose.runtime.Composable

@Composable
fun CourseAppContent(content: CourseContent, courseSongs: List<Song>, exercises: List<Exercise>) {
    // AprendeTheme wraps the whole body so every screen inside shares the app theme.
    AprendeTheme { CourseAppBody(content, courseSongs, exercises) }
}

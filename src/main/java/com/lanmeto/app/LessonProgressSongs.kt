/*
 * Shows a dropdown for picking one song from a title list and writes the chosen index into a
 * MutableIntState the caller shares with other composables, such as the player button. Blank
 * titles get a placeholder label.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LessonProgressSongs(
    songs: List<String>,
    selectedSong: MutableIntState,
) {
    // The open flag is local: the button sets it, and both dismissal and a pick clear it.
    var expanded by remember { mutableStateOf(false) }
    Text("План выбранной песни", style = MaterialTheme.typography.titleMedium)
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = courseActionShape) {
            // This indexes songs directly, so selectedSong must stay in 0 until songs.size. An
            // empty list or a stale index throws here.
            Text(coursePlanSongMenuLabel(songs[selectedSong.intValue]))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            songs.forEachIndexed { index, title ->
                DropdownMenuItem(text = { Text(coursePlanSongMenuLabel(title)) }, onClick = { selectedSong.intValue = index; expanded = false })
            }
        }
    }
}

/**
 * Empty or whitespace-only titles become the placeholder, while "Intro" stays as it is.
 */
internal fun coursePlanSongMenuLabel(title: String) = title.ifBlank { "Без названия" }

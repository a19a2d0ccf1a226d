/*
 * Renders the song chooser at the top of a lazy list: a label, an outlined button that shows the
 * current song, a dropdown that lists every song, and a line count. The selection lives in the
 * caller's selectedSongIndex. The dropdown's open flag is remembered locally. Choosing a song
 * writes the new index, resets the shared expanded key that the line actions toggle, and closes
 * the menu, so the button label and the count recompose from the new index.
 */
package com.lanmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SongPickerItem(
    private val songLessons: List<Pair<String, List<Triple<String, String, String>>>>,
    private val selectedSongIndex: MutableIntState,
    private val expanded: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.SongPickerContent() {
        // The menu's open flag is kept here rather than passed in by the caller. Below,
        // coerceAtLeast keeps the clamp range at 0..0 for an empty list, so getOrNull yields null
        // instead of throwing. With 3 songs, a stored index of 5 becomes 2.
        val songPickerExpanded = remember { mutableStateOf(value = false) }
        // Clamp the stored index so it always points into the song list
        val selectedSong = songLessons.getOrNull(selectedSongIndex.intValue.coerceIn(0, (songLessons.size - 1).coerceAtLeast(minimumValue = 0)))

        Text(
            text = "Песня для разбора",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(modifier = Modifier.height(height = 7.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {

            // Tapping only opens the menu. The selection itself changes in the menu items.
            OutlinedButton(
                onClick = { songPickerExpanded.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ),
                border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                SongButtonLabel(selectedSong = selectedSong)
            }
            // The menu shares the Box with the button, so it opens anchored to it. Dismissing only
            // closes the menu and leaves the selected song unchanged.
            DropdownMenu(
                expanded = songPickerExpanded.value,
                onDismissRequest = { songPickerExpanded.value = false },
                modifier = Modifier.fillMaxWidth(0.88f)
            ) {
                SongPickerMenuItems(
                    songLessons = songLessons,
                    selectedSongIndex = selectedSongIndex,
                    expanded = expanded,
                    songPickerExpanded = songPickerExpanded
                )
            }
        }
        Spacer(modifier = Modifier.height(height = 6.dp))
        // Counts the lines of the clamped song, falling back to 0 when there is no song at all.
        val size = selectedSong?.second?.size ?: 0
        Text(
            text = "$size строк · нажми на строку для перевода и объяснения",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(height = 8.dp))
    }
}

/** The chosen song's title, or a prompt while the course has none. */
@Composable
private fun SongButtonLabel(selectedSong: Pair<String, List<Triple<String, String, String>>>?) {
    // maxLines = 1 keeps a long title on a single line inside the 56 dp button.
    Text(selectedSong?.first ?: "Выбери песню", maxLines = 1, modifier = Modifier.fillMaxWidth())
}

/** One entry per song: choosing one closes the open line and the menu. */
@Composable
private fun SongPickerMenuItems(
    songLessons: List<Pair<String, List<Triple<String, String, String>>>>,
    selectedSongIndex: MutableIntState,
    expanded: MutableState<String?>,
    songPickerExpanded: MutableState<Boolean>
) {
    // Each item captures its own list position, so the index written is the position in
    // songLessons. Two songs with the same title still select different entries.
    songLessons.forEachIndexed { index, (title, _) ->
        DropdownMenuItem(
            text = { Text(title) },
            onClick = {
                selectedSongIndex.intValue = index
                expanded.value = null
                songPickerExpanded.value = false
            }
        )
    }
}

/*
 * Draws the player's mode bar: a horizontally scrolling row of filter chips, one per entry in
 * playerModes, plus a trailing overflow menu. All state is hoisted, so the caller passes in the
 * current mode, the follow-lyrics flag and the menu-open flag, and clicks only report changes
 * through the callbacks. Tapping a chip calls onFollowLyricsChange(true), onPlayerModeChange and
 * releasePhrase in that order, and for one mode it also calls onSelectedLineChange.
 */
package com.lanmeto.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * muted colours unselected chip labels, and a null planControl leaves its menu item out.
 */
@Composable
internal fun PlayerModesContent(
    song: Song,
    muted: Color,
    planControl: @Composable (() -> Unit)?,
    followLyrics: Boolean,
    onFollowLyricsChange: (Boolean) -> Unit,
    playerMode: String,
    onPlayerModeChange: (String) -> Unit,
    playerOptions: Boolean,
    onPlayerOptionsChange: (Boolean) -> Unit,
    onSelectedLineChange: (Int) -> Unit,
    releasePhrase: () -> Unit
) {
    // Ряд чипов режимов прокручивается по горизонтали, меню «⋯» остаётся справа.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this row only the width left after the menu button, so a long chip list
        // scrolls instead of pushing the button off screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip is selected by string equality with playerMode, so a playerMode that matches
            // no entry leaves every chip unselected.
            playerModes.forEach { mode ->
                FilterChip(
                    selected = playerMode == mode,
                    onClick = {
                        onFollowLyricsChange(true)
                        onPlayerModeChange(mode)
                        releasePhrase()
                        // В режиме прослушивания выделенная строка сбрасывается.
                        if (mode == "\u0421\u043b\u0443\u0448\u0430\u0442\u044c") {
                            // -1 is sent only when the clicked mode equals this literal, after the
                            // mode change and phrase release. Other modes keep the current
                            // selection.
                            onSelectedLineChange(-1)
                        }
                    },
                    label = { Text(mode) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = CoursePalette.surface,
                        labelColor = muted,
                        selectedContainerColor = CoursePalette.selected,
                        selectedLabelColor = CoursePalette.text
                    )
                )
            }
        }

        // Дополнительные действия собраны в меню «⋯».
        Box {
            // The button only asks the caller to open the menu, which appears once playerOptions
            // comes back true.
            IconButton(
                onClick = { onPlayerOptionsChange(true) }
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            // A dismissal, such as a tap outside the menu, reports false.
            DropdownMenu(
                expanded = playerOptions,
                onDismissRequest = { onPlayerOptionsChange(false) }
            ) {
                // Disabled with an empty onClick, this item only shows the song title as a header.
                DropdownMenuItem(
                    text = { Text(song.title) },
                    enabled = false,
                    onClick = {}
                )
                // With onCheckedChange null the checkbox only displays the state, and the row
                // click toggles it. The menu stays open because nothing here reports false.
                DropdownMenuItem(
                    text = { Text("Следить за текстом") },
                    trailingIcon = { Checkbox(checked = followLyrics, onCheckedChange = null) },
                    onClick = { onFollowLyricsChange(!followLyrics) }
                )
                // The caller's composable is used as the item text, and the item's own click does
                // nothing.
                planControl?.let { control ->
                    DropdownMenuItem(
                        text = { control() },
                        onClick = {}
                    )
                }
            }
        }
    }
}

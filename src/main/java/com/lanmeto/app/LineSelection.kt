/*
 * Draws the panel for one chosen lyric line. It has a one-line header with the line's number and
 * text plus a close button, and beneath it a wrapping row of phrase actions. All state arrives as
 * Compose state holders owned by the caller. Reading them inside invoke makes the panel recompose
 * when they change, and the close button writes back into those same holders. The phrase actions
 * are handed to PhraseButtons, which gets the same playback, follow, details, audio and position
 * state.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

// Header for the selected lyric line with its phrase actions below.
internal class LineSelection(
    private val chosen: Line,
    private val ink: Color,
    private val selectedLine: MutableIntState,
    private val playback: MutableState<PlayerPlayback>,
    private val followLyrics: MutableState<Boolean>,
    private val window: PlaybackWindow?,
    private val player: Player,
    private val detailsOpen: MutableState<Boolean>,
    private val audioLoaded: MutableState<Boolean>,
    private val position: MutableLongState,
) {
    /**
     * The opt-in covers the experimental FlowRow used below, and invoke must be called from a
     * composable context like any other composable.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        // The padding of 10dp sideways and 3dp vertically frames both the header row and the
        // action row. The FlowRow spreads the actions with SpaceBetween and wraps them onto more
        // lines when the width is too narrow.
        Column(
            modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 3.dp
            ),

            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // selectedLine holds a 0-based index, so index 4 is shown as "5. " followed by
                    // the line's text. weight(1f) gives the text all the width left beside the
                    // close button, and a long line is cut to one line with an ellipsis.
                    Text(
                        text = "${selectedLine.intValue + 1}. ${chosen.es}",

                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        color = ink
                    )
                    // Closing does three things in order. It writes -1 to selectedLine, calls
                    // releasePhrase on the playback state, and switches lyric following back on.
                    // The icon has no content description.
                    IconButton(
                        onClick = {
                            selectedLine.intValue = -1
                            playback.releasePhrase()
                            followLyrics.value = true
                        },

                        content = { Icon(Icons.Default.Close, contentDescription = null) }
                    )
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    content = {
                        PhraseButtons(
                            window,
                            followLyrics,
                            playback,
                            player,
                            detailsOpen,
                            audioLoaded,
                            position
                        ).invoke()
                    }
                )
            }
        )
    }
}

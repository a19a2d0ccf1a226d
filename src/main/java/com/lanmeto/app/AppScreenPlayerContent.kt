/*
 * Lays out a player screen from five caller-supplied composable slots, choosing a side-by-side or
 * stacked arrangement from the bounds reported by the enclosing BoxWithConstraints. The class only
 * stores the slots; invoke is an extension on BoxWithConstraintsScope, so it can only run inside
 * that scope. The media pane is the only slot given a Modifier, so this layout decides its size.
 */
package com.lanmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class AppScreenPlayerContent(
    private val mediaPane: @Composable (Modifier) -> Unit,
    private val heading: @Composable () -> Unit,
    private val transport: @Composable () -> Unit,
    private val modes: @Composable () -> Unit,
    private val selection: @Composable () -> Unit
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Wide and wider-than-tall: media beside a scrollable control column
        val landscape = maxWidth >= 600.dp && maxWidth > maxHeight
        if (landscape) {
            // At 700dp wide, 0.42 gives 294dp and is kept; at 1000dp, 420dp is clamped to 340dp.
            val controlsWidth = (maxWidth * 0.42f).coerceIn(280.dp, 340.dp)
            Row(
                modifier = Modifier.fillMaxSize().testTag("player-landscape"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weight makes the media pane take whatever width is left after the controls and
                // the 12dp gap.
                mediaPane(Modifier.weight(1f).fillMaxHeight())
                // Scrolling keeps all four control slots reachable when together they are taller
                // than the screen.
                Column(
                    modifier = Modifier
                        .width(controlsWidth)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .testTag("player-landscape-controls")
                ) {
                    heading()
                    transport()
                    modes()
                    selection()
                }
            }
        } else {
            // Stacked order differs from landscape: modes sit above the media and transport comes
            // last.
            Column(modifier = Modifier.fillMaxSize()) {
                heading()
                modes()
                // Weight gives the media pane the height left over by the other four slots.
                mediaPane(Modifier.weight(1f).fillMaxWidth())
                selection()
                transport()
            }
        }
    }
}

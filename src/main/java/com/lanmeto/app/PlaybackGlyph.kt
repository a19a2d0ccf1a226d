/*
 * Draws a 28dp play or pause icon in the theme's onPrimary color. Its accessibility label switches
 * along with the icon.
 */
package com.lanmeto.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun PlaybackGlyph(playing: Boolean) {
    val color = MaterialTheme.colorScheme.onPrimary
    Canvas(
        Modifier
            .size(28.dp)
            .semantics { contentDescription = if (playing) "Пауза" else "Слушать песню" },
    ) {
        // Shapes are laid out on a 24-unit grid scaled by the shorter side, so a 28dp square gives
        // one unit of 28dp/24 in pixels.
        val unit = size.minDimension / 24f
        if (playing) {
            // Two bars, each 4 units wide and 16 units tall, start at x 6 and x 14. This leaves a
            // 4-unit gap between them.
            drawRect(color, topLeft = Offset(6f * unit, 4f * unit), size = Size(4f * unit, 16f * unit))
            drawRect(color, topLeft = Offset(14f * unit, 4f * unit), size = Size(4f * unit, 16f * unit))
        } else {
            // A right-pointing triangle runs from (7,3) to (22,12) to (7,21) and closes back to
            // its start.
            val path = Path().apply {
                moveTo(7f * unit, 3f * unit)
                lineTo(22f * unit, 12f * unit)
                lineTo(7f * unit, 21f * unit)
                close()
            }
            drawPath(path, color)
        }
    }
}

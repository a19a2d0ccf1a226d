/*
 * Holds one shared set of fixed Compose colors; each value is built once, with a fully opaque
 * alpha byte.
 */
package com.lanmeto.app

import androidx.compose.ui.graphics.Color

object CoursePalette {
    val background = Color(0xFF101D19)
    val surface = Color(0xFF192B24)
    val elevated = Color(0xFF23392F)
    val selected = Color(0xFF314B3D)
    val accent = Color(0xFFCEE3AB)
    val onAccent = Color(0xFF182B1D)
    val text = Color(0xFFF4F2E9)
    val muted = Color(0xFFBAC8BE)
    val outline = Color(0xFF52695C)
    val error = Color(0xFFFFB4A9)
}

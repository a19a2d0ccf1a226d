package com.lanmeto.app

import androidx.compose.ui.graphics.Color

object CoursePalette {
    /**
     * Values are 0xAARRGGBB with alpha FF, so every palette color is fully opaque.
     */
    val Background = Color(0xFF101D19)
    val Surface = Color(0xFF192B24)
    val Elevated = Color(0xFF23392F)
    val Selected = Color(0xFF314B3D)
    val Accent = Color(0xFFCEE3AB)
    val OnAccent = Color(0xFF182B1D)
    val Text = Color(0xFFF4F2E9)
    val Muted = Color(0xFFBAC8BE)
    val Outline = Color(0xFF52695C)
    val Error = Color(0xFFFFB4A9)
}

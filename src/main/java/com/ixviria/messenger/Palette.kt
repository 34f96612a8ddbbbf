/*
 * Groups the role colours of one scheme, with dark marking the dark variant; equality compares
 * every field.
 */
package com.ixviria.messenger

import androidx.compose.ui.graphics.Color

data class Palette(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    val text: Color,
    val secondary: Color,
    val separator: Color,
    val accent: Color,
    val selection: Color,
    val incoming: Color,
    val outgoing: Color,
    val error: Color
)

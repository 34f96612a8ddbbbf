/*
 * Groups five Compose colors into one immutable value with generated equality and copy.
 */
package com.ixviria.messenger

import androidx.compose.ui.graphics.Color

data class ControlPalette(
    val background: Color,
    val text: Color,
    val secondary: Color,
    val border: Color,
    val destructive: Color
)

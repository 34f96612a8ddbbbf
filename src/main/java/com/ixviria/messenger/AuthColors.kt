/*
 * Holds fixed color constants, all opaque except stroke.
 */
package com.ixviria.messenger

import androidx.compose.ui.graphics.Color

object AuthColors {
    val background = Color(0xFF000000)
    val field = Color(0xFF1C1C1E)
    /**
     * Alpha 0x24 is 36/255, about 14% opacity.
     */
    val stroke = Color(0x24F5F5F7)
    val text = Color(0xFFF5F5F7)
    val secondary = Color(0xFFA1A1A6)
    val status = Color(0xFF00A665)
    val error = Color(0xFFF1555B)
}

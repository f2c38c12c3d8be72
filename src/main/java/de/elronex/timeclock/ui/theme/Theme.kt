/*
 * Fixed colours, spacing steps from 6 to 24 dp, and one 8 dp corner radius, kept as constants in
 * three objects.
 */
package de.elronex.timeclock.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object TcColors {
    val background = Color(0xFFF3F5F8)
    val surface = Color.White
    val text = Color(0xFF1B2430)
    val textMuted = Color(0xFF5B6675)
    val border = Color(0xFFD5DBE3)
    val primary = Color(0xFF1F6FEB)
    val onPrimary = Color.White
    val danger = Color(0xFFC62828)
}

object TcSpacing {
    val sm = 6.dp
    val md = 10.dp
    val lg = 16.dp
    val xl = 24.dp
}

object TcRadius {
    val medium = 8.dp
}

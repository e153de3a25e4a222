/*
 * Holds the app's fixed colours in one object: a pink accent, a warm background, faint and
 * secondary tints, a five-colour palette, and a light Material 3 scheme built from them.
 */
package net.norvezo.photos.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

object AzaleaTheme {
    val accent = Color(0xFFF22D71)
    val background = Color(0xFFF7F1EA)
    /**
     * Black at 6% alpha, so the fill takes on the tone of whatever lies beneath it.
     */
    val placeholder = Color.Black.copy(alpha = 0.06f)
    /** The on-background colour at 60%, as the grid and album subtitles use it. */
    val textSecondary = Color(0xFF1C1B1F).copy(alpha = 0.6f)

    val petals = listOf(
        Color(0xFFF23D29),
        Color(0xFFF2B14A),
        Color(0xFF2ED12E),
        Color(0xFF3F86F2),
        Color(0xFFF23F9C),
    )

    /**
     * The accent serves as both primary and secondary, each with white content on top.
     */
    val colorScheme: ColorScheme = lightColorScheme(
        primary = accent,
        onPrimary = Color.White,
        secondary = accent,
        onSecondary = Color.White,
        background = background,
        onBackground = Color(0xFF1C1B1F),
        surface = Color.White,
        onSurface = Color(0xFF1C1B1F),
        surfaceVariant = Color(0xFFF3E8E0),
        error = Color(0xFFBA1A1A),
    )
}

/*
 * Supplies the app's Material 3 theme, a fixed dark palette plus default typography, around
 * whatever composable content it wraps.
 */
package io.cyvadex.beam.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
private val BeamColors =
    darkColorScheme(
        primary = Color(0xFFFFFFFF),
        onPrimary = Color(0xFF0F1418),
        secondary = Color(0xFFB5C4D0),
        background = Color(0xFF0F1418),
        onBackground = Color(0xFFF5F7F9),
        surface = Color(0xFF1A2129),
        onSurface = Color(0xFFF5F7F9),
    )

/** The app's type scale: Material 3's defaults. */
val beamTypography = Typography()

/**
 * Applies the same dark colors whatever the system's dark-mode setting is.
 */
@Composable
fun BeamTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BeamColors,
        typography = beamTypography,
        content = content,
    )
}

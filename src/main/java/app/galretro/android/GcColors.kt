/*
 * Holds the app's fixed color tokens, maps them onto Material 3 dark-scheme roles, and provides a
 * theme wrapper that applies that scheme to any composable content.
 */
package app.galretro.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared color tokens for the app's dark theme. */
object GcColors {
    val Background = Color(0xFF14141A)
    val Surface = Color(0xFF1F1F26)
    val SurfaceHigh = Color(0xFF292933)
    val Accent = Color(0xFF6699E6)
    val AccentSoft = Color(0xFF80B3F2)
    val Danger = Color(0xFFB5626E)
    val TextPrimary = Color(0xFFE8E8EE)
    val TextSecondary = Color(0xFF9A9AA6)
    val CodeBg = Color(0xFF1A1A22)
}

/**
 * Accent and AccentSoft become primary and secondary, and Danger becomes error, so Material
 * components that read these roles pick up the tokens.
 */
val gcDarkColorScheme = darkColorScheme(
    primary = GcColors.Accent,
    secondary = GcColors.AccentSoft,
    background = GcColors.Background,
    surface = GcColors.Surface,
    surfaceVariant = GcColors.SurfaceHigh,
    onBackground = GcColors.TextPrimary,
    onSurface = GcColors.TextPrimary,
    onSurfaceVariant = GcColors.TextSecondary,
    error = GcColors.Danger,
)

@Composable
fun GalreTroTheme(content: @Composable () -> Unit) {
    // Composables inside content that read MaterialTheme.colorScheme receive this dark scheme.
    MaterialTheme(colorScheme = gcDarkColorScheme, content = content)
}

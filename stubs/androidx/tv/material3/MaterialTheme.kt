/*
 * Stand-in for androidx.tv.material3, which no registry here serves: MaterialTheme, Typography and
 * darkColorScheme as the app's theme calls them. The theme is handed on to Compose material3, so
 * screens that read androidx.compose.material3.MaterialTheme see the same colours and type; the TV
 * scheme's border colours become material3's outline colours.
 */
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The TV type scale has the same fifteen styles as material3's, under the same names. */
typealias Typography = androidx.compose.material3.Typography

typealias ColorScheme = androidx.compose.material3.ColorScheme

fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    border: Color,
    borderVariant: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    onSecondary = onSecondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    outline = border,
    outlineVariant = borderVariant,
)

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    content: @Composable () -> Unit,
) = androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)

/*
 * Builds the app's TV Material theme from live user settings. The theme id and text tint pick a
 * palette of tokens, which feed both the Material color scheme and the LocalQ composition local.
 * The text-scale setting wraps the content in a density whose fontScale is multiplied. Every
 * Typography style uses the Outfit family and colors from the same tokens, so palette, text color
 * and size all change together on one recomposition.
 */
package tv.q.player.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme
import org.koin.compose.koinInject
import tv.q.player.R
import tv.q.player.data.prefs.SettingsStore

/**
 * Fixed palette constants; QStroke reuses QIce's RGB with a partial alpha so strokes stay faint.
 */
val QBg = Color(0xFF0B0D10)
val QSurface = Color(0xFF14171C)
val QCard = Color(0xFF1A1E25)
val QText = Color(0xFFF4F6F8)
val QMuted = Color(0xFFA8B0BA)
val QIce = Color(0xFFC9D6E3)
val QWarm = Color(0xFFE8C39A)
val QStroke = Color(0x33C9D6E3)

/**
 * Only these four weights have font files, and every Typography style below uses one of them.
 */
val Outfit = FontFamily(
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_medium, FontWeight.Medium),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
    Font(R.font.outfit_bold, FontWeight.Bold),
)

/** The same family under the lower-case name most screens import. */
@get:JvmName("getOutfitFamily")
val outfit: FontFamily get() = Outfit

/** No Inter font ships with the app; the platform sans-serif stands in for it. */
val Inter: FontFamily = FontFamily.SansSerif

/** Active palette provided by QTheme. */
val LocalQ = staticCompositionLocalOf { QPalettes.Midnight }

/** The same local under the lower-case name some screens import. */
@get:JvmName("getLocalQTokens")
val localQ get() = LocalQ

@Composable
fun QTheme(content: @Composable () -> Unit) {
    // Theme + appearance follow the live settings, so they repaint everywhere at once.
    val store: SettingsStore = koinInject()
    // The initial values apply until the store's flow first emits, so the first frame draws with
    // the midnight, normal and light defaults.
    val themeId by store.themeId.collectAsState(initial = "midnight")
    val textScale by store.textScale.collectAsState(initial = "normal")
    val textTint by store.textTint.collectAsState(initial = "light")
    // Keyed on theme id and tint only, so the tokens are rebuilt when either setting changes and
    // reused when only the text scale causes a recomposition.
    val tokens = remember(themeId, textTint) { TextTint.apply(QPalettes.of(themeId), textTint) }

    // The foregrounds on primary and secondary use the background token, and border uses the same
    // ice token as primary.
    val scheme = darkColorScheme(
        primary = tokens.ice,
        onPrimary = tokens.bg,
        secondary = tokens.warm,
        onSecondary = tokens.bg,
        background = tokens.bg,
        onBackground = tokens.text,
        surface = tokens.surface,
        onSurface = tokens.text,
        surfaceVariant = tokens.card,
        onSurfaceVariant = tokens.muted,
        border = tokens.ice,
        borderVariant = tokens.stroke,
    )
    // Small/Normal/Large scales every Composable sp (Typography sizes are in sp).
    val baseDensity = LocalDensity.current
    // Keeps the base dp density and multiplies only fontScale; with "large" and a base fontScale
    // of 1.0, 44.sp renders at the size of 46.64.sp while dp layout stays unchanged.
    val scaledDensity = remember(baseDensity, textScale) { TvDisplay.textDensity(baseDensity, textScale) }
    val type = Typography(
        displayLarge = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.SemiBold, fontSize = 44.sp, color = tokens.text, letterSpacing = (-0.5).sp),
        displayMedium = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.SemiBold, fontSize = 34.sp, color = tokens.text),
        headlineLarge = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, color = tokens.text),
        headlineMedium = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 22.sp, color = tokens.text),
        titleLarge = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, color = tokens.text, letterSpacing = 0.2.sp),
        // Section labels, wide-tracked.
        titleMedium = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 16.sp, color = tokens.text, letterSpacing = 1.4.sp),
        bodyLarge = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Normal, fontSize = 16.sp, color = tokens.text),
        bodyMedium = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Normal, fontSize = 14.sp, color = tokens.muted),
        labelLarge = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 14.sp, color = tokens.text, letterSpacing = 2.0.sp),
        labelMedium = TextStyle(fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 12.sp, color = tokens.muted, letterSpacing = 2.4.sp),
    )
    // LocalDensity is overridden outside MaterialTheme, so every sp in the content follows the
    // chosen text scale, not just these Typography styles.
    CompositionLocalProvider(LocalQ provides tokens, LocalDensity provides scaledDensity) {
        MaterialTheme(colorScheme = scheme, typography = type, content = content)
    }
}

package tv.q.player.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The swappable design tokens of a theme: colours, card shape and focus look.
 */
data class QTokens(
    val id: String = "midnight",
    val displayName: String = "Midnight",
    val bg: Color = QBg,
    val surface: Color = QSurface,
    val card: Color = QCard,
    val text: Color = QText,
    val muted: Color = QMuted,
    val ice: Color = QIce,
    val warm: Color = QWarm,
    val stroke: Color = QStroke,
    val glow: Color = Color(0x6BC9D6E3),
    val glass: Color = Color(0x6614171C),
    val heroTint: Color = Color(0xFF182338),
    // Representative colour of the theme itself.
    val swatch: Color = QIce,
    val cardRadius: Dp = 14.dp,
    val contentScale: Float = 1.08f,
    val outlineWidth: Dp = 2.dp,
    // The palette's own accent, as the brand mark and selected labels show it.
    val brand: Color = ice,
    // Background of a focused row or chip: the accent at the faint alpha the hub tabs use.
    val ease: Color = ice.copy(alpha = 0.13f),
    // Marks an item being moved, in the palette's second accent.
    val like: Color = warm,
    // Done / recorded state; the same green in every theme, as LiveOnAir's.
    val success: Color = LiveOnAir.Green,
)

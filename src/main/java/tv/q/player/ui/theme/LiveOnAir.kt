package tv.q.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Status colour for live / on-air indicators. It does not come from the
 * selected palette, so it stays the same in every theme.
 */
object LiveOnAir {
    /** 0xFF22C55E — live-on-air green, theme-independent. */
    val Green: Color = Color(0xFF22C55E)
}

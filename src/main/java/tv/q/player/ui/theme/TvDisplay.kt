/*
 * Maps display-setting strings to an overscan inset, a font-scale multiplier and UI labels.
 * Unrecognised values fall back to zero inset, 1x text and the "Fill screen" or "Normal" label.
 * QTheme uses textDensity to scale all sp sizes.
 */
package tv.q.player.ui.theme

import androidx.compose.ui.unit.Density

/** Pure mappings for the display settings. */
object TvDisplay {
    /** Picture overscan: extra inset (dp) for the "extra" mode. */
    fun overscanDp(mode: String): Int = if (mode == "extra") 12 else 0

    /** Global text-size multiplier applied to the baked-in Composable font sizes. */
    fun textMultiplier(scale: String): Float = when (scale) {
        "small" -> 0.94f
        "large" -> 1.06f
        else -> 1f
    }

    /** Multiplies the fontScale so every sp size scales with the chosen text size. */
    fun textDensity(base: Density, scale: String): Density =
        Density(base.density, base.fontScale * textMultiplier(scale))

    /** Display labels. */
    fun labelOverscan(mode: String): String = if (mode == "extra") "Extra pad" else "Fill screen"
    /**
     * Any value other than "small" or "large" shows as "Normal", which matches the 1x fallback in
     * textMultiplier.
     */
    fun labelText(scale: String): String = when (scale) {
        "small" -> "Small"
        "large" -> "Large"
        else -> "Normal"
    }

    /** Mini mode always fills its frame. */
    fun miniFillsFrame(): Boolean = true
}

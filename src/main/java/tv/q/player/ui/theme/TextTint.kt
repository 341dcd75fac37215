/*
 * Maps a tint id to its display label, or to a copy of the theme tokens with the text and muted
 * colours replaced.
 */
package tv.q.player.ui.theme

import androidx.compose.ui.graphics.Color

/** Text-colour tints — independent of the theme; layer over any of the 10. */
object TextTint {
    val ids = listOf("light", "soft", "warm")
    fun label(id: String) = when (id) { "soft" -> "Soft"; "warm" -> "Warm"; else -> "Light" }
    /**
     * Null, unknown and "light" ids all return the tokens unchanged.
     */
    fun apply(tokens: QTokens, id: String?): QTokens = when (id) {
        "soft" -> tokens.copy(text = Color(0xFFB7D4F1), muted = Color(0xFF8FAFC8))
        "warm" -> tokens.copy(text = Color(0xFFFFD6A0), muted = Color(0xFFBEA98C))
        else -> tokens
    }
}

/*
 * Checks how QPalettes.of maps stored theme names, including null and unknown ones, to palettes,
 * and how TextTint.apply changes only a palette's text colour.
 */
package tv.q.player.ui.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeChoiceTest {
    @Test
    fun storedThemeAndTintPickThePalette() {
        assertEquals(QPalettes.Blue, QPalettes.of("Aurora"))
        assertEquals(QPalettes.Blue, QPalettes.of("blue"))
        // Both null and an unrecognised name fall back to Midnight.
        assertEquals(QPalettes.Midnight, QPalettes.of(null))
        assertEquals(QPalettes.Midnight, QPalettes.of("sepia"))
        val warm = TextTint.apply(QPalettes.of("noir"), "warm")
        assertEquals(Color(0xFFFFD6A0), warm.text)
        // The tint keeps the palette's name and outline width.
        assertEquals("Noir", warm.displayName)
        assertEquals(1.5f, warm.outlineWidth.value)
        // An empty tint returns the palette unchanged.
        assertEquals(QPalettes.Ocean, TextTint.apply(QPalettes.Ocean, ""))
    }
}

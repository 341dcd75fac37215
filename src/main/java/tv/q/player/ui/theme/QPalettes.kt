/*
 * Defines ten fixed colour themes as QTokens values and exposes them in display order through all.
 * The function of resolves a stored theme id back to a palette; it ignores case and falls back to
 * Midnight for anything it does not recognise.
 */
package tv.q.player.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The built-in theme catalogue plus lookup by id. */
object QPalettes {
    /**
     * Every palette passes the same twelve colours in the same order after id and displayName.
     * Because they are positional, reordering two lines swaps their roles with no compile error.
     */
    val Midnight = QTokens(
        id = "midnight",
        displayName = "Midnight",
        Color(0xFF070B14),
        Color(0xFF101828),
        Color(0xFF172033),
        Color(0xFFF5F7FB),
        Color(0xFF9AA8BC),
        Color(0xFF7EB6FF),
        Color(0xFFFFC37A),
        Color(0x337EB6FF),
        Color(0x667EB6FF),
        Color(0x99101828),
        Color(0xFF12264A),
        Color(0xFF7EB6FF),
        cardRadius = 14.dp,
        outlineWidth = 2.dp
    )

    val Glass = QTokens(
        id = "glass",
        displayName = "Glass",
        Color(0xFF161D26),
        Color(0xFF273441),
        Color(0xFF354859),
        Color(0xFFF4FBFF),
        Color(0xFF8FB4C8),
        Color(0xFFD5EEFF),
        Color(0xFFB8F0E0),
        Color(0x44D5EEFF),
        Color(0x66D5EEFF),
        Color(0xCC273441),
        Color(0xFF354859),
        Color(0xFFD5EEFF),
        cardRadius = 16.dp,
        contentScale = 1.07f,
        outlineWidth = 2.dp
    )

    val Cinema = QTokens(
        id = "cinema",
        displayName = "Cinema",
        Color(0xFF230810),
        Color(0xFF39111F),
        Color(0xFF501B2A),
        Color(0xFFFFF4EA),
        Color(0xFFC4A090),
        Color(0xFFFFD166),
        Color(0xFFE85D4C),
        Color(0x44FFD166),
        Color(0x66FFD166),
        Color(0xCC39111F),
        Color(0xFF501B2A),
        Color(0xFFFFD166),
        cardRadius = 12.dp,
        outlineWidth = 2.dp
    )

    /**
     * The id stays "aurora" while the displayed name is "Blue". The function of accepts both
     * "blue" and "aurora", so either stored value resolves here.
     */
    val Blue = QTokens(
        id = "aurora",
        displayName = "Blue",
        Color(0xFF061735),
        Color(0xFF0D2C55),
        Color(0xFF144474),
        Color(0xFFF3F8FF),
        Color(0xFFA5BEDD),
        Color(0xFF61B2FF),
        Color(0xFFFFC37A),
        Color(0x4461B2FF),
        Color(0x6661B2FF),
        Color(0xCC0D2C55),
        Color(0xFF103C70),
        Color(0xFF238BFF),
        cardRadius = 14.dp,
        outlineWidth = 2.dp
    )

    val Ember = QTokens(
        id = "ember",
        displayName = "Ember",
        Color(0xFF241006),
        Color(0xFF3B1E0D),
        Color(0xFF532D16),
        Color(0xFFFFF3EA),
        Color(0xFFC4A090),
        Color(0xFFFF9A45),
        Color(0xFFF6C177),
        Color(0x44FF9A45),
        Color(0x66FF9A45),
        Color(0xCC3B1E0D),
        Color(0xFF532D16),
        Color(0xFFFF9A45),
        cardRadius = 14.dp,
        outlineWidth = 2.dp
    )

    val Royal = QTokens(
        id = "royal",
        displayName = "Royal",
        Color(0xFF170D35),
        Color(0xFF291A50),
        Color(0xFF3D296B),
        Color(0xFFF7F2FF),
        Color(0xFFA898C4),
        Color(0xFFC7A0FF),
        Color(0xFFE8C36A),
        Color(0x44C7A0FF),
        Color(0x66C7A0FF),
        Color(0xCC291A50),
        Color(0xFF3D296B),
        Color(0xFFC7A0FF),
        cardRadius = 14.dp,
        outlineWidth = 2.dp
    )

    /**
     * Noir is the only palette with a fractional outline width (1.5 dp), and one of two, with
     * Glass, that set contentScale.
     */
    val Noir = QTokens(
        id = "noir",
        displayName = "Noir",
        Color(0xFF050505),
        Color(0xFF101010),
        Color(0xFF1A1A1A),
        Color(0xFFFFFFFF),
        Color(0xFFB0B0B0),
        Color(0xFFF5F5F5),
        Color(0xFFC9A227),
        Color(0x66FFFFFF),
        Color(0x33C9A227),
        Color(0xCC000000),
        Color(0xFF1C1C1C),
        Color(0xFFC9A227),
        cardRadius = 10.dp,
        contentScale = 1.05f,
        outlineWidth = 1.5.dp
    )

    /**
     * Ocean, Slate and Forest give no cardRadius, contentScale or outlineWidth, so they take
     * whatever defaults QTokens declares for those.
     */
    val Ocean = QTokens(
        id = "ocean", displayName = "Ocean",
        Color(0xFF03262D), Color(0xFF07404A), Color(0xFF0C5661),
        Color(0xFFEFF9FF), Color(0xFF8FB8C8),
        Color(0xFF54E2F0), Color(0xFF7CFFD4),
        Color(0x4454E2F0), Color(0x6654E2F0),
        Color(0xCC07404A), Color(0xFF0C5661),
        Color(0xFF54E2F0),
    )

    val Slate = QTokens(
        id = "slate", displayName = "Slate",
        Color(0xFF202329), Color(0xFF31363E), Color(0xFF444B55),
        Color(0xFFF2F4F7), Color(0xFF9AA3B0),
        Color(0xFFCAD3E0), Color(0xFFD0B48A),
        Color(0x44CAD3E0), Color(0x66CAD3E0),
        Color(0xCC31363E), Color(0xFF444B55),
        Color(0xFFCAD3E0),
    )

    val Forest = QTokens(
        id = "forest", displayName = "Forest",
        Color(0xFF12200B), Color(0xFF233516), Color(0xFF354C20),
        Color(0xFFEFF8F0), Color(0xFF8AAD94),
        Color(0xFFB5E774), Color(0xFFE2C878),
        Color(0x44B5E774), Color(0x66B5E774),
        Color(0xCC233516), Color(0xFF354C20),
        Color(0xFFB5E774),
    )

    /**
     * This order is the order callers get, and Midnight comes first as well as being the fallback
     * in of. A new palette must be added both here and to of; otherwise it is listed but never
     * resolved from its id.
     */
    val all: List<QTokens> = listOf(
        Midnight, Glass, Cinema, Blue, Ember, Royal, Noir, Ocean, Slate, Forest,
    )

    /**
     * The id is lowercased before matching, so "Aurora" and "AURORA" both give Blue. A null id,
     * "midnight" and any unknown id fall through to Midnight, so the result is never null.
     */
    fun of(id: String?): QTokens = when (id?.lowercase()) {
        "glass" -> Glass
        "cinema" -> Cinema
        "blue", "aurora" -> Blue
        "ember" -> Ember
        "royal" -> Royal
        "noir" -> Noir
        "ocean" -> Ocean
        "slate" -> Slate
        "forest" -> Forest
        else -> Midnight
    }
}

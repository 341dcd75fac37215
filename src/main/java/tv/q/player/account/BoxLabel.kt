/*
 * Keeps the box's name in a small UTF-8 file, trimmed and checked against one pattern on every
 * read and write.
 */
package tv.q.player.account

import java.io.File
import kotlin.text.Charsets

/** User-chosen name for this box, stored in the app's files. */
object BoxLabel {
    /**
     * A letter or digit, then up to 39 more allowed characters, so 1 to 40 in all; "-Office"
     * fails.
     */
    private val allowed = Regex("[A-Za-z0-9][A-Za-z0-9 ._-]{0,39}")

    fun isValid(raw: String): Boolean = allowed.matches(raw.trim())
    fun chosen(raw: String): Boolean = isValid(raw) && raw.trim() != "This box"

    fun load(filesDir: File): String {
        val file = File(filesDir, "qplayer-box.label")
        if (!file.isFile) return ""
        return file.readText(Charsets.UTF_8).trim().takeIf { isValid(it) }.orEmpty()
    }

    fun save(filesDir: File, raw: String): String {
        val label = raw.trim()
        require(isValid(label)) { "box_label_invalid" }
        File(filesDir, "qplayer-box.label").writeText(label, Charsets.UTF_8)
        return label
    }
}

/*
 * Persists a premium flag as a one-character file. Only a file whose trimmed text is "1" counts as
 * unlocked, and a missing file means locked.
 */
package tv.q.player.account

import java.io.File
import kotlin.text.Charsets

/** Locally remembered premium state. */
object PremiumAccess {
    private const val FLAG = "qplayer-premium.flag"

    fun unlocked(filesDir: File): Boolean {
        val flag = File(filesDir, FLAG)
        return flag.isFile && flag.readText(Charsets.UTF_8).trim() == "1"
    }

    fun remember(filesDir: File, unlocked: Boolean) {
        File(filesDir, FLAG).writeText(if (unlocked) "1" else "0", Charsets.UTF_8)
    }
}

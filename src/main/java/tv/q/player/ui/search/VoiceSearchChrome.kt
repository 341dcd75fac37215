/*
 * Supplies fixed voice-search labels: accessibility text follows the listening flag, and mic
 * letters stay off.
 */
package tv.q.player.ui.search

object VoiceSearchChrome {
    fun showsMicLetters(): Boolean = false

    fun contentDescription(listening: Boolean): String =
        if (listening) "Listening" else "Voice search"

    fun hint(): String =
        "Type to search, or use voice"
}

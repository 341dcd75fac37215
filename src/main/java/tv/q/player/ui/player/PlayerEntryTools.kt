/*
 * Returns the requested command only after preparation, only while it is not yet consumed, and
 * only if it is in the allowed set; otherwise returns null.
 */
package tv.q.player.ui.player

/** Decides whether a requested player tool command may run on entry. */
object PlayerEntryTools {
    private val allowed = setOf("multi2", "multi3", "multi4", "multi5", "single", "audio", "subs")

    fun command(requested: String, consumed: Boolean, prepared: Boolean): String? =
        requested.takeIf { prepared && !consumed && it in allowed }
}

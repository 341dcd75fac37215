/*
 * Decides whether a remembered home category may be restored and which id to target, and separates
 * real category ids from the all, favourites and list pseudo-ids.
 */
package tv.q.player.ui.home

internal object CategoryIntentPolicy {
    fun restoreAllowed(
        initial: String,
        consumed: Boolean,
        returning: Boolean,
    ): Boolean = returning && (initial.isBlank() || consumed)

    /**
     * A returning screen always takes held, even when null.
     */
    fun target(
        initial: String,
        returning: Boolean,
        held: String?,
    ): String? = when {
        returning -> held
        initial.isNotBlank() -> initial
        else -> null
    }

    fun actual(id: String): Boolean =
        id.isNotBlank() && id !in setOf("ALL", "FAV", "LIST", "FAVCAT") &&
            !id.startsWith("LIST:") && !id.startsWith("FAVCAT:")

    fun dynamicMembership(id: String): Boolean =
        id == "FAV" || id.startsWith("FAVCAT:")
}

/*
 * Carries an optional playlist id, a set of hidden strings and a pin flag.
 */
package tv.q.player.ui.player

internal data class MultiContext(
    val playlistId: String?,
    val hidden: Set<String>,
    val pinOn: Boolean,
)

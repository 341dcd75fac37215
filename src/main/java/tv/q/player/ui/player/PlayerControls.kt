/*
 * Turns a transport button index and the stream's capabilities into a TransportAction, finds the
 * neighbouring id for previous or next, and picks the record button's action. Inputs that allow no
 * action yield None, or null for adjacent, instead of throwing.
 */
package tv.q.player.ui.player

/** Pure transport and recording policy for the player controls. */
object PlayerControls {
    fun action(
        index: Int,
        live: Boolean,
        seekable: Boolean,
        previous: Boolean,
        next: Boolean,
        owned: Boolean,
    ): TransportAction {
        // When owned is true every button is inert; live is never consulted, and only seekable
        // gates the two seek buttons.
        if (owned) return TransportAction.None
        return when (index) {
            0 -> if (previous) TransportAction.Previous else TransportAction.None
            1 -> if (seekable) TransportAction.SeekBack else TransportAction.None
            2 -> TransportAction.TogglePlay
            3 -> if (seekable) TransportAction.SeekForward else TransportAction.None
            4 -> if (next) TransportAction.Next else TransportAction.None
            else -> TransportAction.None
        }
    }

    fun adjacent(ids: List<String>, current: String, direction: Int): String? {
        if (direction != -1 && direction != 1) return null
        // Duplicate ids make the position ambiguous, so no neighbour is returned. For example, [a,
        // b, c] from b with direction 1 gives c, and from c gives null.
        if (ids.distinct().size != ids.size) return null
        val currentIndex = ids.indexOf(current)
        if (currentIndex < 0) return null
        return ids.getOrNull(currentIndex + direction)
    }

    fun recordAction(
        live: Boolean,
        channelId: String?,
        url: String,
        source: String,
        activeChannelId: String?,
        owned: Boolean,
    ): LiveRecordAction {
        // Recording requires a live stream that is not from the recordings source, with a
        // non-blank channel and URL.
        if (owned || !live || source == "recordings" || channelId.isNullOrBlank() || url.isBlank()) return LiveRecordAction.None
        // Only one recording runs at a time: no active channel gives Start, the same channel gives
        // Stop, and any other channel gives Busy.
        return when (activeChannelId) {
            null -> LiveRecordAction.Start
            channelId -> LiveRecordAction.Stop
            else -> LiveRecordAction.Busy
        }
    }
}

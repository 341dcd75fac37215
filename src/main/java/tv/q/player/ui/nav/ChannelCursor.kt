package tv.q.player.ui.nav

/**
 * The guide carries two positions, kept apart:
 *
 *  - [highlightIndex]: the guide's focused row. D-pad up/down moves it and
 *    touches nothing else.
 *  - [playingId]: the stream actually playing.
 *
 * [playingId] changes on exactly two paths:
 *
 *  - **OK** plays the highlighted row ([play]).
 *  - **Player callback** reports what is actually playing ([onPlayerCallback]).
 */
data class ChannelCursor(
    val highlightIndex: Int = 0,
    val playingId: String? = null,
) {
    /** D-pad down: move the highlight [times], clamped at [max]. Touches
     *  nothing but the highlight — in particular never [playingId]. */
    fun down(times: Int = 1, max: Int): ChannelCursor =
        copy(highlightIndex = (highlightIndex + times).coerceAtMost(max.coerceAtLeast(0)))

    /** D-pad up: move the highlight [times], clamped at row 0. Touches nothing
     *  but the highlight — in particular never [playingId]. */
    fun up(times: Int = 1): ChannelCursor =
        copy(highlightIndex = (highlightIndex - times).coerceAtLeast(0))

    /** Place the highlight on [index], clamped to 0..[max]. */
    fun moveHighlight(index: Int, max: Int): ChannelCursor =
        copy(highlightIndex = index.coerceIn(0, max.coerceAtLeast(0)))

    /** Player callback: reports what is playing; a null id keeps the current one. */
    fun onPlayerCallback(id: String?): ChannelCursor =
        copy(playingId = id ?: playingId)

    /**
     * OK play: start the highlighted row. Sets playback; does **not** touch the
     * highlight (OK is play, not navigate). Idempotent on the same channel.
     */
    fun play(id: String): ChannelCursor = copy(playingId = id)
}

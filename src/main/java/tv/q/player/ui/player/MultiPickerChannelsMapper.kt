/*
 * Keeps only the channels that MultiView.channelAllowed accepts for the context's playlist, hidden
 * set and PIN state, and wraps them with the category in a MultiPickerChannels result.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

/**
 * Pure mapper for the TV multi-stream picker's LIVE-channel list: keeps the
 * picked category's channels that pass the parental filter of
 * [MultiView.channelAllowed]. An absent stream-PIN context fails CLOSED to an
 * empty list and is not flagged defaulted.
 */
internal object MultiPickerChannelsMapper {
    /**
     * The last argument is true only when a context exists; without one, every channel fails the
     * filter as well.
     */
    suspend operator fun invoke(
        e: List<Channel>,
        ctx: MultiContext?,
        category: String,
    ): MultiPickerChannels = MultiPickerChannels(
        category,
        e.filter { ch ->
            ctx != null && MultiView.channelAllowed(ch, ctx.playlistId, ctx.hidden, ctx.pinOn)
        },
        ctx != null,
    )
}

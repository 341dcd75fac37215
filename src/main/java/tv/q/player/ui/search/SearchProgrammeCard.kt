/*
 * Builds the name and logo for a programme card in the search results from the programme and an
 * optional channel. A channel whose id or playlist does not match is dropped, so its name and logo
 * never appear on another programme's card.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

/**
 * The channel name and logo a search programme card draws. The channel only counts when it
 * matches the programme's channel id and playlist id.
 */
internal data class SearchProgrammeCard(
    /** The channel's name, else the programme's channel name, else its tvg id. */
    val channelName: String,
    /** Logo of the matching channel; null when there is none or it is blank or "null". */
    val logo: String?,
) {
    internal companion object {
        fun of(programme: Programme, channel: Channel?): SearchProgrammeCard {
            val ch = channel?.takeIf { it.id == programme.channelId && it.playlistId == programme.playlistId }
            // If the channel name is blank and the programme name is null, the tvg id is used. The
            // logo has no fallback.
            return SearchProgrammeCard(
                channelName = ch?.name?.takeIf { it.isNotBlank() }
                    ?: programme.channelName?.takeIf { it.isNotBlank() }
                    ?: programme.channelTvgId,
                logo = ch?.logo?.takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}

/*
 * Turns a channel, a movie item or a series plus one of its episodes into what a multi-view pane
 * needs to play. Each builder fills PlayArgs with a kind string, an id, a stream URL, a title
 * and a logo (the poster), then copies the playlist and category. Live panes keep the whole
 * channel and stay unrestricted.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.nav.PlayArgs

/**
 * What one multi-view pane plays: its {@link PlayArgs} plus the playlist,
 * category and, for Live, the channel. Builders exist for Live, a Movie and an
 * Episode, and refuse a movie or episode whose stream URL is blank.
 */
data class MultiPaneMedia(
    val args: PlayArgs,
    val playlistId: String,
    /** Category the pane's media belongs to, if known. */
    val categoryId: String? = null,
    /** Set only for Live panes. */
    val channel: Channel? = null,
    /** True when the title looks adult. */
    val restricted: Boolean = false,
) {
    companion object {
        /**
         * Checks nothing, so a blank stream URL passes through; id and channelId both take
         * the channel id.
         */
        fun live(ch: Channel): MultiPaneMedia =
            MultiPaneMedia(
                args = PlayArgs(
                    kind = "LIVE",
                    id = ch.id,
                    url = ch.streamUrl,
                    title = ch.name,
                    logo = ch.logo,
                    live = true,
                    channelId = ch.id,
                ),
                playlistId = ch.playlistId,
                categoryId = ch.categoryId,
                channel = ch,
            )

        fun movie(item: VodItem): MultiPaneMedia {
            // Throws IllegalArgumentException when the item is not a movie or its URL is blank.
            require(item.kind == MediaKind.MOVIE && item.streamUrl.isNotBlank())
            return MultiPaneMedia(
                args = PlayArgs(
                    kind = "MOVIE",
                    id = item.id,
                    url = item.streamUrl,
                    title = item.name,
                    logo = item.poster,
                ),
                playlistId = item.playlistId,
                categoryId = item.categoryId,
                restricted = item.name.looksAdult(item.genre),
            )
        }

        fun episode(series: VodItem, ep: Episode): MultiPaneMedia {
            // Also rejects an episode from another series or playlist, so the episode's playlistId
            // always equals the series' one.
            require(series.kind == MediaKind.SERIES &&
                ep.seriesId == series.id &&
                ep.playlistId == series.playlistId &&
                ep.streamUrl.isNotBlank())
            // Season 1, episode 3 "Pilot" gives a title like "Name · S1 E3 · Pilot". The poster
            // falls back to the series poster when there is no still. The pane is restricted if
            // either the series or the episode looks adult.
            return MultiPaneMedia(
                args = PlayArgs(
                    kind = "EPISODE",
                    id = ep.id,
                    url = ep.streamUrl,
                    title = "${series.name} · S${ep.season} E${ep.episodeNum} · ${ep.name}",
                    logo = ep.still ?: series.poster,
                    seriesId = ep.seriesId,
                ),
                playlistId = ep.playlistId,
                // Episodes use their series' category.
                categoryId = series.categoryId,
                restricted = series.name.looksAdult(series.genre) ||
                    ep.name.looksAdult(ep.plot),
            )
        }
    }
}

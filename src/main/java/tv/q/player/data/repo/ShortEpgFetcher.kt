/*
 * Fetches a channel's short EPG from the Xtream API and pairs the channel with its listings.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamEpgListing

@Suppress("UNUSED")
private class ShortEpgFetcher(
    private val channel: Channel,
    private val api: XtreamApi,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Pair<Channel, List<XtreamEpgListing>> {
        // Any thrown error other than cancellation becomes an empty list of listings, so the caller
        // always gets a pair back for this channel.
        val listings = try {
            api.shortEpg(user, pass, channel.remoteId, 24).epg_listings
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        return channel to listings
    }
}

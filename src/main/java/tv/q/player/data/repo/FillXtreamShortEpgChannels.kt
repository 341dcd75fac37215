/*
 * Launches one async short-EPG request per missing channel, then awaits the results in the order
 * of missing. Each entry's times are converted to milliseconds, and entries outside the window are
 * dropped. Survivors go into two places: the shared rows list for storage, and
 * programmesByChannel, sorted by start.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.remote.epg.XmltvParser
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamEpgListing

/** Fetches per-channel short EPG for the missing Xtream channels and keeps programmes inside the window. */
internal suspend fun CoroutineScope.fillXtreamShortEpgChannels(
    missing: List<Channel>,
    xtreamApi: XtreamApi,
    username: String,
    password: String,
    programmesByChannel: MutableMap<String, List<Programme>>,
    now: Long,
    windowEnd: Long,
    repository: QRepository,
    rows: ArrayList<EpgEntity>,
    playlist: PlaylistEntity,
) {
    // All requests start before any is awaited, so they run concurrently in the caller's scope,
    // while results are still handled one channel at a time.
    val deferred = missing.map { channel ->
        async { channel to xtreamGetShortEpgWithRetry(xtreamApi, username, password, channel) }
    }
    for (item in deferred) {
        val (channel, epgList) = item.await()
        val programmes = mutableListOf<Programme>()
        for (e in epgList) {
            // Prefer Unix timestamps, then XMLTV time strings; without a stop time assume a 30-minute slot.
            val start = e.start_timestamp?.toLongOrNull()?.times(1000)
                ?: XmltvParser.parseXmltvTime(e.start)
                ?: continue
            val stop = e.stop_timestamp?.toLongOrNull()?.times(1000)
                ?: XmltvParser.parseXmltvTime(e.end)
                ?: (start + 30 * 60_000L)
            // Keeps programmes that ended up to one minute ago: with now at 10:00:00, an entry
            // stopping at 09:59:30 stays, and one stopping at 09:58:00 is skipped.
            if (stop < now - 60_000L) continue
            // A programme starting exactly at windowEnd is still kept.
            if (start > windowEnd) continue
            val title = repository.decodeXtreamText(e.title).ifBlank { "Programme" }
            val desc = repository.decodeXtreamText(e.description).takeIf { it.isNotBlank() }
            // The id combines channel id and start time, so two entries for one channel with the
            // same start produce the same id.
            val pid = "${channel.id}-$start"
            rows += EpgEntity(
                id = pid,
                channelTvgId = channel.tvgId ?: channel.remoteId,
                channelId = channel.id,
                playlistId = playlist.id,
                title = title,
                description = desc,
                startMs = start,
                endMs = stop,
            )
            programmes += Programme(
                id = pid, channelTvgId = channel.tvgId ?: channel.remoteId,
                channelId = channel.id, playlistId = playlist.id,
                title = title, description = desc, startMs = start, endMs = stop,
            )
        }
        programmes.sortBy { it.startMs }
        // A channel with no programme in the window leaves any existing map entry for it
        // untouched.
        if (programmes.isNotEmpty()) programmesByChannel[channel.id] = programmes
    }
}

/** One channel's short EPG listings, retried like the catalogue calls; a failure gives none. */
private suspend fun xtreamGetShortEpgWithRetry(
    api: XtreamApi,
    username: String,
    password: String,
    channel: Channel,
): List<XtreamEpgListing> =
    CatalogueFetch.fetch { api.shortEpg(username, password, channel.remoteId, 24).epg_listings }.getOrDefault(emptyList())

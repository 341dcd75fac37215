/*
 * Loads EPG programmes for a time window from the active playlist, first by channel id and then,
 * if asked, by EPG keys for channels that got no rows. The merged rows are matched to each channel
 * by attached id, tvg id and name, then deduplicated and sorted by start time.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

/**
 * EPG programmes for [channels] between [startMs] and [endMs], keyed by
 * channel id in the order of [channels].
 */
internal suspend fun QRepository.programmesForChannels(
    channels: List<Channel>,
    startMs: Long,
    endMs: Long,
    aliasFallback: Boolean,
): Map<String, List<Programme>> {
    // Empty input, or no active playlist, gives an empty map rather than an error.
    if (channels.isEmpty()) return emptyMap()
    val active = playlists.active() ?: return emptyMap()
    // Every channel must belong to the active playlist; otherwise return nothing.
    if (channels.any { it.playlistId != active.id }) return emptyMap()

    val viaId = epg.windowForChannelBand(
        active.id,
        channels.map { it.id },
        startMs,
        endMs,
    )

    // Alias fallback: a second query by EPG keys, only for the channels the
    // first query returned no rows for.
    val missing = if (!aliasFallback) emptyList()
        else EpgQueryPlan.missingChannels(channels, viaId.mapNotNull { it.channelId }.toHashSet())
    val aliased = if (missing.isEmpty()) emptyList()
        else epg.windowForChannelKeysBand(
            active.id,
            missing.map { it.id },
            epgKeys(missing),
            startMs,
            endMs,
        )

    // A programme can come back from both queries. Merge by id so each
    // programme appears once.
    val rows = (viaId + aliased).distinctBy { it.id }

    val byChannelId = rows.groupBy { it.channelId.orEmpty() }
    // Rows are also indexed by lower-cased tvg id, so a channel can match them without regard to
    // case.
    val byTvgId = rows.groupBy { it.channelTvgId.lowercase() }

    val out = LinkedHashMap<String, List<Programme>>(maxOf(channels.size, 16))
    for (channel in channels) {
        val attached = byChannelId[channel.id].orEmpty()
        val tvgId = channel.tvgId?.trim()?.lowercase()
        val matchedTvg = if (tvgId != null) byTvgId[tvgId].orEmpty() else emptyList()
        // The channel's trimmed, lower-cased name is also looked up among programme tvg ids, so a
        // channel named " News " matches rows with tvg id "news".
        val matchedName = byTvgId[channel.name.trim().lowercase()].orEmpty()
        val rowSet = attached + matchedTvg + matchedName
        // One programme can match by id, tvg id and name at once, so it is deduplicated by id
        // before being sorted by start.
        out[channel.id] = rowSet.distinctBy { it.id }.sortedBy { it.startMs }.map { it.toModel() }
    }
    return out
}

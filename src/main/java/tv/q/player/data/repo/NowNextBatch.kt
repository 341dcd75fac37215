/*
 * Builds a now-and-next programme map for a batch of channels in the active playlist. Each lookup
 * first queries by channel id, then by EPG key only for channels still lacking a row, and merges
 * both results. Rows are indexed by channel id and lowercased tvg id so pickEpg can match either
 * way.
 */
package tv.q.player.data.repo

import java.util.HashMap
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

internal suspend fun QRepository.nowNextBatch(channels: List<Channel>, now: Long): Map<String, NowNext> {
    // An empty batch or no active playlist returns an empty map without running any query.
    if (channels.isEmpty()) return emptyMap()
    val pl = playlists.active() ?: return emptyMap()
    val ids = channels.map { it.id }
    val directNowRows = EpgQueryPlan.queryOrDefault(emptyList()) {
        epg.nowForChannelIds(pl.id, ids, now)
    }
    val directNowIds = directNowRows.mapNotNull { it.channelId }.toHashSet()
    val missingNow = EpgQueryPlan.missingChannels(channels, directNowIds)
    val fallbackNowRows = if (missingNow.isEmpty()) {
        emptyList()
    } else {
        EpgQueryPlan.queryOrDefault(emptyList()) {
            epg.nowForChannelKeys(pl.id, missingNow.map { it.id }, epgKeys(missingNow), now)
        }
    }
    // Direct rows come first, so distinctBy keeps them when both queries return the same row.
    val rows = (directNowRows + fallbackNowRows).distinctBy { it.id }
    val directNextRows = EpgQueryPlan.queryOrDefault(emptyList()) {
        directNext(this@nowNextBatch, pl, ids, now)
    }
    val directNextIds = directNextRows.mapNotNull { it.channelId }.toHashSet()
    val missingNext = EpgQueryPlan.missingChannels(channels, directNextIds)
    val fallbackNextRows = if (missingNext.isEmpty()) {
        emptyList()
    } else {
        EpgQueryPlan.queryOrDefault(emptyList()) {
            // The last argument is six times the missing count: four missing channels pass 24.
            epg.nextForChannelKeys(pl.id, missingNext.map { it.id }, epgKeys(missingNext), now, missingNext.size * 6)
        }
    }
    val nextRows = (directNextRows + fallbackNextRows).distinctBy { it.id }
    val byId = HashMap<String, EpgEntity>()
    val byKey = HashMap<String, EpgEntity>()
    rows.forEach { e ->
        e.channelId?.let { byId.putIfAbsent(it, e) }
        byKey.putIfAbsent(e.channelTvgId.lowercase(), e)
    }
    val nextById = HashMap<String, EpgEntity>()
    val nextByKey = HashMap<String, EpgEntity>()
    nextRows.forEach { e ->
        e.channelId?.let { nextById.putIfAbsent(it, e) }
        nextByKey.putIfAbsent(e.channelTvgId.lowercase(), e)
    }

    val out = LinkedHashMap<String, NowNext>(channels.size.coerceAtLeast(16))
    channels.forEach { ch ->
        val row = pickEpg(ch, byId, byKey)
        val next = pickEpg(ch, nextById, nextByKey)
        // Every input channel gets an entry in input order, with null parts when nothing matched.
        out[ch.id] = NowNext(row?.toModel(), next?.toModel())
    }
    return out
}

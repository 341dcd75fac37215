/*
 * Turns the playlist's stored LIVE zaps into channel lists for a collector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transform
import tv.q.player.data.local.ZapEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

/** recentZaps: the playlist's last 12 LIVE zaps as channels, or an empty list without a playlist. */
internal suspend fun QRepository.emitRecentZaps(
    collector: FlowCollector<List<Channel>>,
    scope: Playlist?,
) {
    // Each zap emission, capped at 12 entries, is loaded into channels and re-emitted. Without a
    // playlist, one empty list is sent.
    collector.emitAll(
        scope?.let { playlist ->
            prefs.observeZaps(playlist.id, "LIVE", 12).transform { zaps ->
                emit(loadRecentZapChannelsBounded(zaps))
            }
        } ?: flowOf(emptyList<Channel>()),
    )
}

/** The zapped rows as channels, each joined with its catalogue row when the lookup succeeds. */
private suspend fun QRepository.loadRecentZapChannelsBounded(rows: List<ZapEntity>): List<Channel> {
    val current = if (rows.isEmpty()) emptyMap()
    else EpgQueryPlan.queryOrDefault(emptyList()) { recentZapsCatalogue(rows) }.associateBy { it.id }
    return rows.map { it.toChannel(catalogue = current[it.itemId]) }
}

/*
 * Maps each upstream list of zap rows to channel lists for collectors of the returned flow.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform
import tv.q.player.data.local.ZapEntity
import tv.q.player.data.model.Channel

// Emits the zaps at once, then again joined with their catalogue channels.
private fun Flow<List<ZapEntity>>.recentZapsTransform(
    repository: QRepository,
): Flow<List<Channel>> = transform { rows ->
    emit(rows.map { it.toChannel(catalogue = null) })
    // An empty list skips the catalogue query, so the second emission equals the first.
    val currentByIdentity = if (rows.isEmpty()) {
        emptyMap()
    } else {
        // Keyed by channel id: with duplicate ids associateBy keeps the last, and rows whose
        // itemId has no match get a null current.
        EpgQueryPlan.queryOrDefault(emptyList()) { repository.recentZapsCatalogue(rows) }.associateBy { it.id }
    }
    emit(rows.map { it.toChannel(catalogue = currentByIdentity[it.itemId]) })
}

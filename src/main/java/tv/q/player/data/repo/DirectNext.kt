/*
 * Queries upcoming programmes for the given channel ids in one playlist, with a row limit of four
 * per id: 3 ids allow 12.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.PlaylistEntity

internal suspend fun directNext(
    repository: QRepository,
    entity: PlaylistEntity,
    ids: List<String>,
    now: Long,
): List<EpgEntity> {
    val dao = repository.epg
    val playlistId = entity.id
    val limit = ids.size * 4
    return dao.nextForChannelIds(playlistId, ids, now, limit)
}

package tv.q.player.data.repo

import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Programme

/** One page of programme matches for the playlist. */
internal suspend fun QRepository.searchProgrammePage(
    p: PlaylistEntity,
    q: String,
    nowMs: Long,
    offset: Int,
): List<Programme> = epg.search(p.id, q, nowMs, offset).map(EpgEntity::toModel)

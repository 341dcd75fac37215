package tv.q.player.data.repo

import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.ZapEntity

/** Catalogue channels for the item ids of the zapped [rows]. */
internal suspend fun QRepository.recentZapsCatalogue(rows: List<ZapEntity>): List<ChannelEntity> =
    catalog.channelsByIds(rows.map { it.itemId })

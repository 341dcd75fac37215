/*
 * Fetches zap candidates, reads the hidden-category, parental and active-playlist flows once each
 * with first(), then filters the converted channels through CategoryAccess.allowed.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.model.Channel

/**
 * Up to [limit] channels from [channel]'s category (or from its playlist when it has no
 * category) for channel zapping, filtered by hidden categories, parental control and the
 * active playlist.
 */
suspend fun QRepository.zapNeighbors(channel: Channel, limit: Int): List<Channel> {
    val cid = channel.categoryId
    // The same limit caps the candidates before filtering, so fewer than limit channels may come
    // back.
    val candidates =
        if (cid.isNullOrBlank()) catalog.channelsLimited(channel.playlistId, limit)
        else catalog.channelsInCategory(channel.playlistId, cid, limit)
    val hidden = hiddenCategoryIds.first()
    val parentalOn = settings.parentalEnabled.first()
    val activeId = activePlaylist.first()?.id
    // Only the LIVE categories of the channel's own playlist are scanned for adult names, and only
    // when parental control is on.
    val adultCategories =
        if (!parentalOn) emptySet()
        else catalog.categories(channel.playlistId, "LIVE")
            .filter { it.name.looksAdult(null) }.mapTo(HashSet()) { it.id }
    return candidates.map { it.toModel() }
        .filter {
            CategoryAccess.allowed(
                it.playlistId,
                it.categoryId,
                it.isAdult || it.groupTitle.looksAdult(it.name),
                activeId,
                hidden + adultCategories,
                parentalOn,
            )
        }
}

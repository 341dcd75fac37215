/*
 * Resolves what to check: a live channel by its own visibility, anything else through its owning
 * VOD entry. Any lookup that finds nothing denies playback.
 */
package tv.q.player.data.repo

/**
 * Vai kanālu, ierakstu vai sērijas epizodi drīkst atskaņot lietotāja kopā.
 */
internal suspend fun QRepository.isPlaybackAllowed(kind: String, channelId: String?, id: String): Boolean {
    if (kind == "LIVE") {
        val channel = channelById(channelId ?: id) ?: return false
        return isChannelVisible(channel)
    }
    val item = if (kind == "EPISODE") catalog.episode(id)?.toModel() ?: return false else null
    // For an episode the series entry is checked; otherwise id is used as the VOD id.
    val vodId = item?.seriesId ?: id
    val owner = catalog.vodById(vodId)?.toModel() ?: return false
    // The item counts as adult if the owner's text or the episode's text looks adult.
    val adult = looksAdult(owner.genre, owner.name) || item?.let { looksAdult(it.name, it.plot) } == true
    return canViewItem(owner.playlistId, owner.categoryId, owner.kind.name, adult)
}

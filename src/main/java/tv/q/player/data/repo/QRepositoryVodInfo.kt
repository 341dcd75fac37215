/*
 * Refreshes one stored VOD: checks the playlist still has the expected source key, writes any
 * changed detail fields, then returns the VOD re-read from the catalogue.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.VodItem

/*
 * Single-VOD detail refresh.
 */

/**
 * Writes [updated]'s details over [v] when any of them changed and the playlist still
 * has [sourceKey], then re-reads the VOD [vodId] from the catalogue.
 */
internal suspend fun QRepository.vodInfo(
    p: PlaylistEntity,
    sourceKey: String,
    vodId: String,
    updated: VodEntity,
    v: VodEntity,
): VodItem? {
    val playlist = playlists.byId(p.id)
    // A deleted playlist gives null, which never equals sourceKey, so nothing is written.
    if (playlist?.let { PlaylistSourceKey.of(it) } != sourceKey) return catalog.vodById(vodId)?.toModel()
    // Compares the same eight fields the update writes, so identical details skip the write.
    if (updated.plot != v.plot || updated.genre != v.genre || updated.poster != v.poster ||
        updated.backdrop != v.backdrop || updated.rating != v.rating || updated.year != v.year ||
        updated.youtubeTrailer != v.youtubeTrailer || updated.duration != v.duration
    ) {
        catalog.updateVodDetails(
            updated.id, updated.plot.orEmpty(), updated.genre.orEmpty(), updated.duration.orEmpty(),
            updated.poster.orEmpty(), updated.backdrop.orEmpty(), updated.rating.orEmpty(), updated.year.orEmpty(),
            updated.youtubeTrailer.orEmpty(),
        )
    }
    // Returns the stored row after any write above, or null when no VOD has vodId.
    return catalog.vodById(vodId)?.toModel()
}

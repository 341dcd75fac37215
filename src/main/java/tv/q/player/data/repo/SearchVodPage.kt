/*
 * Wraps one catalog VOD search as a page loader: the caller passes an offset and gets mapped
 * models back.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.VodItem

/** Searches a single VOD [kind] of a playlist, one page of up to 120 items from the given offset. */
private class SearchVodPage(
    private val repository: QRepository,
    private val playlist: PlaylistEntity,
    private val kind: String,
    private val query: String,
) {
    /**
     * The query is passed as given, while VodKindPage first passes it through likeContains.
     */
    suspend operator fun invoke(offset: Int): List<VodItem> = repository.catalog
        .searchVodKind(playlist.id, kind, query, 120, offset)
        .map { it.toModel() }
}

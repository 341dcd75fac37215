/*
 * Page loader for one VOD kind whose page size comes from the caller, and the offset picks the
 * page.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.VodItem

/** One page of a single VOD kind, matching the trimmed query as a contains pattern. */
private class VodKindPage(
    private val repository: QRepository,
    private val playlist: PlaylistEntity,
    private val kind: String,
    private val trimmed: String,
    private val limit: Int,
) {
    /**
     * Unlike SearchVodPage, the query goes through repository.likeContains and the limit comes
     * from the constructor.
     */
    suspend operator fun invoke(offset: Int): List<VodItem> = repository.catalog
        .searchVodKind(playlist.id, kind, repository.likeContains(trimmed), limit, offset)
        .map { it.toModel() }
}

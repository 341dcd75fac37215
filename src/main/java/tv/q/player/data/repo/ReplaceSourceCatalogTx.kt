/*
 * Runs the catalog row replacement as a single Room transaction on the repository's database.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity

internal suspend fun replaceSourceCatalogTx(
    repo: QRepository,
    p: PlaylistEntity,
    categories: List<CategoryEntity>,
    channels: List<ChannelEntity>,
    vod: List<VodEntity>,
) {
    // The whole catalog replacement runs in one Room transaction,
    // so a failed write rolls the database back to the previous
    // catalog instead of leaving it half-populated.
    repo.db.withTransaction {
        // The cache eviction at the end of the row step runs only after every write before it
        // succeeded, and it runs before the transaction commits.
        replaceSourceCatalogRows(repo, p, categories, channels, vod)
    }
}

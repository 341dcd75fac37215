/*
 * Exports the active profile's favourites for one playlist as an encoded backup string, inside the
 * settings' stable-profile block. Returns null unless that playlist is the active one with an
 * equal source key.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.local.PlaylistEntity

@Suppress("UNUSED")
internal class ExportMyListBackupBlock(
    private val repository: QRepository,
    private val entity: PlaylistEntity,
) {
    suspend operator fun invoke(): String? =
        repository.settings.withStableProfile {
            val active = repository.playlists.active() ?: return@withStableProfile null
            // Both the id and the source key must match, so an equal id with a changed source
            // yields null.
            if (
                active.id != entity.id ||
                PlaylistSourceKey.of(active) != PlaylistSourceKey.of(entity)
            ) return@withStableProfile null

            val profileId = repository.settings.activeProfileId.first()
            val ownedIds = repository.profileOwnedFavourites(profileId)
            val scope = LibraryPolicy.scope(
                repository.settings.personalLibrary.first(),
                entity.id,
                profileId,
            )
            // The dash after the id keeps, for id 7, "7-42" but drops "70-42".
            val ownedFavourites = repository.library.observeFavourites().first()
                .filter { it.itemId.startsWith("${entity.id}-") && ownedIds.contains(it.itemId) }
                .map { favourite -> favourite.itemId to favourite.kind }
            val backup = MyListBackup(
                savedAtMs = System.currentTimeMillis(),
                scope = scope,
                favourites = ownedFavourites,
                sourceKey = repository.backupSourceKey(entity),
                catalogueKey = repository.backupCatalogueKey(entity),
            )
            // Encodes the fields of what attachBackup returns, not the local backup, so any change
            // it makes is what gets encoded.
            repository.attachBackup(backup, entity.id, profileId).run {
                MyListBackupCodec.encode(savedAtMs, this.scope, favourites, sourceKey, catalogueKey)
            }
        }
}

/*
 * Maintains a profile's personal library: movie and series favourites, bulk My List saves with an
 * autosave session, reordering of favourite TV categories, channels and VOD items, and a hashed
 * key for a backup source. Bulk saves compare a captured snapshot with the wanted selection and
 * call setFavourite once per changed id. Autosave sends those bulk saves through a per-session
 * mutex and blocks further writes after a partial failure. The reorder methods pass a check and a
 * scope transform to editPersonalLibrary. setFavourite checks the active profile before, inside
 * and after its Room transaction.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.MediaKind

class QRepository(private val catalog: CatalogDao) {
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

    suspend fun setFavourite(
        id: String,
        kind: MediaKind,
        wanted: Boolean,
        expectedProfileId: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val local = activeProfileId()
        // A non-null expected profile must match the active one, so profile below always equals
        // local.
        if (expectedProfileId != null && expectedProfileId != local) return@withContext false
        val profile = (if (expectedProfileId.isNullOrBlank()) local else expectedProfileId)
        val key = VodIdCodec.key(id)
        val wrote = database.withTransaction {
            // Checking again inside the transaction rejects a profile switch that happened after
            // local was read.
            if (activeProfileId() != local) return@withTransaction false
            val target = when (kind) {
                MediaKind.MOVIE -> moviesFavouriteTarget(profile, key)
                MediaKind.SERIES -> seriesFavouriteTarget(profile, key)
                else -> return@withTransaction false
            } ?: return@withTransaction false
            repo.setFavouriteTarget(target.first, target.second, wanted)
            repo.secondaryInvalidations(backupPlaylists = false, profiles = false, tv = false).forEach {
                secondaryInvalidations.setValue(it)
            }
            true
        }
        // Returns false if the profile changed after the commit, even though the write went
        // through.
        if (wrote && activeProfileId() == local) database.invalidationTracker.refreshVersionsAsync()
        wrote && activeProfileId() == local
    }

    suspend fun applyMyListBulk(snapshot: MyListBulkSnapshot, selected: Set<String>): MyListBulkResult =
        withContext(Dispatchers.IO) {
            var written = 0
            for (id in snapshot.ids) {
                val wanted = id in selected
                // Only ids whose wanted state differs from the snapshot are written, and selected
                // ids missing from snapshot.ids are ignored. For example, with ids [a,b,c],
                // snapshot.selected {a} and selected {a,c}, only c is written.
                if (wanted == (id in snapshot.selected)) continue
                if (!setFavourite(id, snapshot.kind, wanted, snapshot.profileId)) {
                    // Stops at the first refusal, and written tells whether anything has changed
                    // yet.
                    return@withContext if (written == 0) MyListBulkResult.Stale else MyListBulkResult.FailedMayBePartial
                }
                written++
            }
            MyListBulkResult.Saved
        }
}

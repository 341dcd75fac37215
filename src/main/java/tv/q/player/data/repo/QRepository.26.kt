/*
 * Builds a portable "My List" backup for the active playlist. It writes out favourites and profile
 * entries along with two keys that tie the backup to its source and to its catalogue contents.
 * Export runs on the IO dispatcher and takes the personal-library mutex before the per-playlist
 * catalogue lock, so every read happens under both locks. backupCatalogueKey turns the catalogue
 * into a fixed, sorted list of strings for the codec digest. backupCompatible computes that key
 * only when source keys alone cannot settle compatibility.
 */
package tv.q.player.data.repo

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.ProfileDesk

class QRepository(private val context: Context) {
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

    private val db = QDatabase.create(context)
    private val playlists = db.playlists()
    private val catalog = db.catalog()
    private val library = db.library()
    private val settings = SettingsStore(context)

    suspend fun exportMyListBackup(): String? = withContext(Dispatchers.IO) {
        val p = playlists.active() ?: return@withContext null
        personalLibraryMutex.withLock {
            catalogMutationLocks.withPlaylist(p.id) {
                val profile = StartPortal.profile(settings.activeProfile.first())
                val allProfileIds = ProfileDesk.items(settings.profileFavsRaw.first(), StartPortal.DEFAULT) +
                    skylet.nameplate.NamePlate.ids(settings.profilePins.first()) +
                    skylet.pulse.PulseRail.ids(settings.recentIds.first())
                // Favourites from other playlists, or outside the collected ids, are dropped.
                // Sorting by addedAt then itemId keeps equal timestamps in a stable order.
                val items = library.recalledFavourites()
                    .filter { it.playlistId == p.id && it.itemId in allProfileIds }
                    .sortedWith(compareBy({ it.addedAt }, { it.itemId }))
                    .map { FavouriteBackup(it.kind, it.itemId, it.addedAt) }
                // The default profile is never written as a profile entry.
                val profiles = regProfiles()
                    .filter { it.id != StartPortal.DEFAULT && backupId(it.id, p.id) in allProfileIds }
                    .sortedBy { it.id }
                    .map { ProfileBackup(it.id, it.createdAt) }
                MyListBackupCodec.createBackup(
                    sourceKey = backupSourceKey(p),
                    catalogueKey = backupCatalogueKey(p),
                    items = items,
                    profiles = profiles,
                    activeProfile = profile.takeIf { portable(it, allProfileIds) },
                    exportedAtMs = System.currentTimeMillis(),
                ).let(MyListBackupCodec::encode)
            }
        }
    }
}

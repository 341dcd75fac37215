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
    private val db = QDatabase.create(context)
    private val playlists = db.playlists()
    private val catalog = db.catalog()
    private val library = db.library()
    private val settings = SettingsStore(context)

    private val catalogMutationLocks = CatalogMutationLocks()
    private val personalLibraryMutex = Mutex()

    /**
     * Categories are sorted by kind then remoteId, and channels and VOD by remoteId, so the digest
     * does not depend on database row order. Each record starts with a tag, so a LIVE and a MOVIE
     * entry with the same id and name still give different inputs.
     */
    private suspend fun backupCatalogueKey(p: PlaylistEntity): String {
        val inputs = mutableListOf("Q-catalogue-1", p.type)
        val categories = catalog.observeCategories(p.id).first()
        categories.sortedWith(compareBy({ it.kind }, { it.remoteId })).forEach { c ->
            inputs += listOf("group", c.kind, c.remoteId, c.name)
        }
        catalog.channels(p.id).sortedBy { it.remoteId }.forEach { ch ->
            inputs += listOf("LIVE", ch.remoteId, ch.name, ch.groupTitle.orEmpty())
        }
        listOf("MOVIE", "SERIES").forEach { type ->
            catalog.vod(p.id, type).sortedBy { it.remoteId }.forEach { media ->
                inputs += listOf(type, media.remoteId, media.name)
            }
        }
        return MyListBackupCodec.digest(inputs)
    }

    private suspend fun backupCompatible(backup: MyListBackup, p: PlaylistEntity): Boolean {
        val sourceKey = backupSourceKey(p)
        // The catalogue scan runs only when the backup has a source key that differs from this
        // playlist's and also carries a catalogue key. For example, if backup.sourceKey equals
        // sourceKey, null is passed and no catalogue data is read.
        val catalogueKey = if (backup.sourceKey == null || backup.sourceKey == sourceKey || backup.catalogueKey == null) {
            null
        } else {
            backupCatalogueKey(p)
        }
        return MyListBackupCodec.compatible(backup, sourceKey, catalogueKey)
    }

    // The default profile also owns every favourite that no other profile has claimed.
    private suspend fun profileOwnedFavourites(profile: String): Set<String> {
        val raw = settings.profileFavsRaw.first()
        val selected = ProfileDesk.items(raw, profile)
        // Non-default profiles get only their own selection.
        if (profile != "1") return selected
        val allObservedByOthers = ProfileDesk.parse(settings.profilesRaw.first())
            .filter { it.id != profile }
            .flatMap { ProfileDesk.items(raw, it.id) }
            .toSet()
        // Example: favourites {a, b, c} where profile "2" claims b gives the default its own
        // selection plus a and c.
        return selected + library.observeFavourites().first().map { it.itemId }
            .filter { it !in allObservedByOthers }
    }

    suspend fun exportMyListBackup(): String? = withContext(Dispatchers.IO) {
        val p = playlists.active() ?: return@withContext null
        // Any other playlist type returns null, the same result as having no active playlist.
        if (p.type !in setOf("XTREAM", "M3U")) return@withContext null
        // Lock order is the personal-library mutex first, then the playlist lock.
        // recoverMyListRestoreLocked is called with only the mutex held.
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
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

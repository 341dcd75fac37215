/*
 * Manages My List backups and favourites over the catalog and library DAOs. A restore is done in
 * two steps: prepareMyListRestore builds a ticket, and restoreMyListBackup applies it.
 * personalLibraryMutex serialises restores and non-live favourite toggles, and both first finish
 * any interrupted restore. A restore also holds the per-playlist catalog lock inside that mutex.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.model.MediaKind

class QRepository(
    private val catalog: CatalogDao,
    private val library: LibraryDao,
    private val favouriteWriter: FavouriteWriter,
    private val catalogMutationLocks: CatalogMutationLocks = CatalogMutationLocks(),
    private val personalLibraryMutex: Mutex = Mutex(),
) {
    /**
     * Carries what prepareMyListRestore captured so restoreMyListBackup can apply it; the internal
     * constructor keeps construction within the module.
     */
    class MyListRestoreTicket internal constructor(
        val playlistId: String,
        internal val payload: String,
        internal val restoredAt: MyListRestoredAt,
        internal val localOrdersHash: String,
        internal val localMembershipHash: String,
        internal val protectedData: MyListBackupCodec.ProtectedMyListData,
        internal val stableSignature: String?,
    )

    /** Joint à la sauvegarde My List le type de chaque flux et de chaque catégorie de la playlist. */
    suspend fun attachBackup(
        backup: MyListBackup,
        playlistId: String,
        profile: String,
    ): MyListBackup {
        /**
         * With +, the right map wins on a duplicate id, so an id listed as both movie and series
         * is tagged SERIES; within the first map, MOVIE overwrites LIVE.
         */
        val streamKinds = buildMap {
            catalog.channels(playlistId).forEach { put(it.id, "LIVE") }
            catalog.vod(playlistId, "MOVIE").forEach { put(it.id, "MOVIE") }
        } + buildMap {
            catalog.vod(playlistId, "SERIES").forEach { put(it.id, "SERIES") }
        }
        /**
         * Only the first emission of the categories flow is read, giving a one-off snapshot.
         */
        val categoryKinds = catalog.observeCategories(playlistId).first().associate { it.id to it.kind }
        return MyListBackupCodec.attached(
            backup = backup,
            playlistId = playlistId,
            profile = profile,
            streamKinds = streamKinds,
            categoryKinds = categoryKinds,
        )
    }

    /** Prépare, hors du thread principal, un ticket de restauration à partir de la sauvegarde brute. */
    suspend fun prepareMyListRestore(
        raw: String,
    ): MyListRestoreTicket = withContext(Dispatchers.IO) {
        prepareMyListRestoreBody(raw, this@QRepository)
    }

    suspend fun restoreMyListBackup(
        ticket: MyListRestoreTicket,
    ): String = withContext(Dispatchers.IO) {
        // Locks nest in a fixed order: the library mutex outside, then the playlist lock inside.
        personalLibraryMutex.withLock {
            // Termine d'abord une restauration interrompue, sous le même verrou que set/toggle.
            recoverMyListRestoreLocked()
            // Restaure sous le verrou de mutation du catalogue de cette playlist.
            catalogMutationLocks.withPlaylist(ticket.playlistId) {
                restoreMyListBackupInPlaylist(this@QRepository, ticket)
            }
        }
    }

    /**
     * Live channels toggle by writing the negation of the current state; other kinds go through
     * favouriteWriter under the mutex.
     */
    suspend fun toggleFavourite(id: String, kind: MediaKind): Boolean = if (kind == MediaKind.LIVE) {
        setFavourite(id, kind, !isFavourite(id))
    } else withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            // Termine une restauration interrompue avant d'écrire le favori.
            recoverMyListRestoreLocked()
            favouriteWriter.toggle(id, kind)
        }
    }

    /**
     * Reads directly on the IO dispatcher without taking the mutex.
     */
    suspend fun isVodFavourite(id: String): Boolean = withContext(Dispatchers.IO) {
        library.isFavourite(id)
    }

}

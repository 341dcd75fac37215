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
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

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
}

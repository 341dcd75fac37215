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

    /** A claimed bulk snapshot that autosave writes are serialised through. */
    class MyListAutosaveSession(val snapshot: MyListBulkSnapshot) {
        /**
         * Makes saveMyListTicks calls on one session run one at a time, so two diffs never write
         * at once.
         */
        internal val mutex = Mutex()
        /**
         * Set only after a partial write, and never cleared, so every later save on this session
         * returns FailedMayBePartial without writing.
         */
        internal var failed = false
    }

    /**
     * Stale means the first write failed and nothing changed, while FailedMayBePartial means at
     * least one earlier write succeeded.
     */
    enum class MyListBulkResult {
        Saved,
        Stale,
        FailedMayBePartial,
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

    // Only one session may be opened per snapshot.
    suspend fun captureMyListAutosave(mode: String): MyListAutosaveSession? {
        val snapshot = captureMyListBulk(mode) ?: return null
        // The atomic compareAndSet lets only one caller claim a snapshot, and any other caller
        // gets null.
        if (!snapshot.claimed.compareAndSet(false, true)) return null
        return MyListAutosaveSession(snapshot)
    }

    suspend fun saveMyListTicks(visit: MyListAutosaveSession, desired: Map<String, Boolean>): MyListBulkResult =
        withContext(Dispatchers.IO) {
            visit.mutex.withLock {
                if (visit.failed) return@withLock MyListBulkResult.FailedMayBePartial
                // Only keys mapped to true count as ticked. The snapshot is never updated, so each
                // save is compared with the state at capture time.
                val result = applyMyListBulk(visit.snapshot, desired.filterValues { it }.keys)
                if (result == MyListBulkResult.FailedMayBePartial) visit.failed = true
                result
            }
        }

    suspend fun setFavouriteTvCategory(
        playlistId: String,
        categoryId: String,
        wanted: Boolean,
        expectedProfileId: String? = null,
    ): Boolean = editPersonalLibrary(
        playlistId,
        { validPersonalCategory(playlistId, categoryId, true) },
        expectedProfileId,
    ) { it.copy(tvCategoryIds = LibraryPolicy.membership(it.tvCategoryIds, categoryId, wanted)) }

    suspend fun moveFavouriteTvCategory(
        playlistId: String,
        categoryId: String,
        delta: Int,
        expectedProfileId: String? = null,
    ): Boolean = editPersonalLibrary(playlistId, {
        // A category can be moved only if it is valid and already a favourite.
        validPersonalCategory(playlistId, categoryId, true) && libraryScope.first().tvCategoryIds.contains(categoryId)
    }, expectedProfileId) { scope ->
        scope.copy(tvCategoryIds = LibraryPolicy.move(scope.tvCategoryIds, categoryId, delta))
    }

    suspend fun moveFavouriteChannel(
        playlistId: String,
        channelId: String,
        delta: Int,
        expectedProfileId: String? = null,
    ): Boolean {
        var members = emptyList<String>()
        // The check stores the list it inspected, so the transform moves within the same list.
        return editPersonalLibrary(playlistId, {
            members = libraryScope.first().tvOrder
            channelId in members
        }, expectedProfileId) { scope ->
            scope.copy(
                tvOrder = buildList {
                    LibraryPolicy.move(members, channelId, delta).forEach { stableKey ->
                        if (stableKey !in this) add(stableKey)
                    }
                    scope.tvOrder.forEach { stableKey -> if (stableKey !in this) add(stableKey) }
                },
            )
        }
    }

    suspend fun moveFavouriteVod(
        playlistId: String,
        itemId: String,
        kind: MediaKind,
        delta: Int,
        expectedProfileId: String? = null,
    ): Boolean {
        // Only movies and series can be reordered, and other kinds return false without editing.
        if (kind != MediaKind.MOVIE && kind != MediaKind.SERIES) return false
        var ids = emptyList<String>()
        return editPersonalLibrary(playlistId, {
            val scope = libraryScope.first()
            ids = members(kind, scope)
            // A null result from moveVod rejects the move, and the transform falls back to the
            // unchanged scope.
            LibraryPolicy.moveVod(scope, ids, itemId, kind, delta) != null
        }, expectedProfileId) { scope -> LibraryPolicy.moveVod(scope, ids, itemId, kind, delta) ?: scope }
    }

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

    // SHA-256 over the source's address and, for M3U sources, its channel list.
    private suspend fun backupSourceKey(p: PlaylistEntity): String {
        // XTREAM sources use server and the rest use m3uUrl. A missing or unparseable address
        // throws.
        val url = (if (p.type == "XTREAM") p.server else p.m3uUrl)?.toHttpUrlOrNull()
            ?: error("Source unavailable")
        // Sorting by remoteId keeps the key the same whatever order the channels are returned in.
        val shape = if (p.type == "XTREAM") url.encodedPath.trimEnd('/') else
            catalog.channels(p.id).sortedBy { it.remoteId }
                .joinToString("\n") { "${it.remoteId}|${it.name}|${it.groupTitle.orEmpty()}" }
        val raw = "${p.type}|${url.scheme}|${url.host}|${url.port}|$shape"
        // Gives 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

}

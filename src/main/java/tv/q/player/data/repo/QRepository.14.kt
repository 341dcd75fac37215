/*
 * Keeps a playlist's stored catalog in step with freshly fetched data through Room. A full
 * replacement runs in one transaction under a mutex. VOD merging loads the stored movie and series
 * rows and combines each incoming entry's fields with them through VodMerge.keepText and
 * VodDates.keepAdded. It then writes updates, inserts and the deletions chosen by VodMerge in
 * chunks of 400.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import tv.q.player.data.epg.VodMerge
import tv.q.player.data.local.AppDatabase
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity

class QRepository(
    private val db: AppDatabase,
) {
    private val catalog: CatalogDao = db.catalog()
    /**
     * In this class, only replaceSourceCatalog takes this lock; mergeVod runs without it.
     */
    private val epgMutex = Mutex()

    /**
     * Replaces a source's catalog while holding the shared EPG mutex.
     */
    private suspend fun replaceSourceCatalog(
        p: PlaylistEntity,
        categories: List<CategoryEntity>,
        chans: List<ChannelEntity>,
        vod: List<VodEntity>,
    ) {
        epgMutex.withLock {
            // The check runs after the lock is taken, so a caller cancelled while waiting throws
            // CancellationException instead of starting the replacement.
            coroutineContext.ensureActive()
            // Once the lock is held, the replacement runs to the end even if the caller is cancelled.
            withContext(NonCancellable) {
                db.withTransaction {
                    replaceCatalog(p, categories, chans, vod)
                }
            }
        }
    }

    private suspend fun mergeVod(
        playlistId: String,
        incoming: List<VodEntity>,
        trustedKinds: Set<String>,
    ) {
        // An empty list returns here, so no stored entry is updated or deleted.
        if (incoming.isEmpty()) return
        // Stored MOVIE and SERIES rows are keyed by id; if both kinds share an id, associateBy
        // keeps the SERIES row because it comes last.
        val existing = (catalog.vodForMerge(playlistId, "MOVIE") +
            catalog.vodForMerge(playlistId, "SERIES")).associateBy { it.id }
        // Merge each incoming entry with the stored entry of the same id, if there is one.
        val retained = incoming.map { newItem ->
            val old = existing[newItem.id] ?: return@map newItem
            newItem.copy(
                poster = VodMerge.keepText(old.poster, newItem.poster),
                plot = VodMerge.keepText(old.plot, newItem.plot),
                rating = VodMerge.keepText(old.rating, newItem.rating),
                year = VodMerge.keepText(old.year, newItem.year),
                genre = VodMerge.keepText(old.genre, newItem.genre),
                duration = VodMerge.keepText(old.duration, newItem.duration),
                youtubeTrailer = VodMerge.keepText(old.youtubeTrailer, newItem.youtubeTrailer),
                addedAt = VodDates.keepAdded(old.addedAt, newItem.addedAt),
            )
        }
        val retainedIds = retained.mapTo(HashSet()) { it.id }
        // Updates and inserts run in chunks, yielding and pausing briefly after each chunk.
        retained.filter { it.id in existing && VodMerge.needsWrite(existing[it.id] == it) }
            .chunked(400).forEach {
                catalog.updateVod(it)
                yield()
                delay(20)
            }
        retained.filterNot { it.id in existing }.chunked(400).forEach {
            catalog.insertVod(it)
            yield()
            delay(20)
        }
        // Only the ids chosen by VodMerge.idsToDelete are removed.
        val kindById = existing.mapValues { it.value.kind }
        // Deletions run after updates and inserts and yield between chunks without the 20 ms
        // pause; 1,000 ids make three chunks of 400, 400 and 200.
        VodMerge.idsToDelete(kindById, retainedIds, trustedKinds).chunked(400).forEach {
            catalog.deleteVodIds(it)
            yield()
        }
    }

}

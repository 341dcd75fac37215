/*
 * Turns a playlist selection into a stream of VOD lists for one category and kind. The category id
 * picks the source query, and each emitted row list is mapped to models and passed through
 * visibleVod. The result is then reshaped: favourites are reordered by the library scope, history
 * is trimmed to the limit, and other categories pass unchanged. A null playlist yields a single
 * empty list.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem

internal class VodFlatMapLatest(
    private val repository: QRepository,
    private val categoryId: String?,
    private val kind: String,
    private val limit: Int,
) {
    suspend operator fun invoke(collector: FlowCollector<List<VodItem>>, playlist: Playlist?) {
        collector.emitAll(
            if (playlist == null) {
                flowOf(emptyList())
            } else {
                repository.visibleVod(
                    when {
                        // The order of these branches matters: null, blank and the reserved ids
                        // are matched before the LIST: prefix and the category fallback, so an id
                        // such as FAV never reaches observeVodInCategory.
                        categoryId.isNullOrBlank() || categoryId == "ALL" ->
                            repository.catalog.observeVodLimited(playlist.id, kind, limit)
                        categoryId == "FAV" ->
                            repository.catalog.observeFavouriteVod(playlist.id, kind)
                        // If the playlist lookup returns null, history falls back to one empty
                        // list, and the source key in the id string keeps history tied to that
                        // playlist's source.
                        categoryId == "HISTORY" ->
                            repository.playlists.byId(playlist.id)?.let { source ->
                                repository.catalog.observeHistoryVod(
                                    playlist.id,
                                    kind,
                                    "q-history-source:${PlaylistSourceKey.of(source)}",
                                ).onStart {
                                    // Backfill the history table before the first emission.
                                    withContext(Dispatchers.IO) {
                                        // The backfill first takes progressMutex and then runs
                                        // inside a database transaction, so the lock is held for
                                        // the whole transaction.
                                        repository.progressMutex.withLock {
                                            repository.db.withTransaction { repository.backfillVodHistory() }
                                        }
                                    }
                                }
                            } ?: flowOf(emptyList())
                        categoryId.startsWith("LIST:") ->
                            repository.lists.observeListVod(categoryId.removePrefix("LIST:"))
                        else -> repository.catalog.observeVodInCategory(playlist.id, kind, categoryId, limit)
                    }.map { rows: List<VodEntity> ->
                        val activeRows = rows.map(VodEntity::toModel)
                        // Favourites and history skip holdVod. Other categories use a key in which
                        // only a null category becomes ALL, so playlist 7, kind MOVIE, null
                        // category and limit 50 give 7|MOVIE|ALL|50.
                        if (categoryId == "FAV" || categoryId == "HISTORY") {
                            activeRows
                        } else {
                            repository.holdVod("${playlist.id}|$kind|${categoryId ?: "ALL"}|$limit", playlist.id, activeRows)
                        }
                    },
                ).let { rows ->
                    val mediaKind = when (kind) {
                        "MOVIE" -> MediaKind.MOVIE
                        "SERIES" -> MediaKind.SERIES
                        else -> null
                    }
                    when {
                        // Combining with libraryScope reorders the list again whenever either the
                        // scope or the rows change, and a scope for another playlist empties the
                        // list.
                        categoryId == "FAV" && mediaKind != null -> combine(
                            repository.libraryScope,
                            rows,
                        ) { scope, items ->
                            if (scope.playlistId != playlist.id) {
                                emptyList()
                            } else {
                                LibraryPolicy.vodOrder(scope, items, mediaKind)
                            }
                        }
                        // Favourites for any kind other than MOVIE or SERIES always emit one empty
                        // list, whatever the rows hold.
                        categoryId == "FAV" -> flowOf(emptyList())
                        // The history query takes no limit, so the list is cut here: with a limit
                        // of 20, only the first 20 items are kept.
                        categoryId == "HISTORY" -> rows.map { items -> items.take(limit) }
                        else -> rows
                    }
                }
            },
        )
    }
}

/** The call form of the repository's `Flow<List<VodItem>>.visibleVod()`. */
private fun QRepository.visibleVod(flow: Flow<List<VodItem>>): Flow<List<VodItem>> = flow.visibleVod()

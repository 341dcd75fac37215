/*
 * Answers whether a channel or item counts as a favourite, and turns saved playback progress into
 * watch-history rows. It does this by reading catalog channels, library favourites and the library
 * scope. Each progress row is checked against its movie or series entry in the catalog and its
 * playlist, then stored as a zap record keyed by the item id.
 */
package tv.q.player.data.repo

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.local.ZapEntity
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark

class QRepository(
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val library: LibraryDao,
    private val prefs: PrefsDao,
) {
    /**
     * Per-id counters read through progressEpoch, which stores 0 for an id the first time it is
     * seen.
     */
    private val progressEpochs = ConcurrentHashMap<String, Long>()

    // Favourites
    suspend fun isIndividualFavourite(id: String): Boolean =
        observeIndividualFavouriteChannels().first().any { it.id == id }

    suspend fun isFavourite(id: String): Boolean = withContext(Dispatchers.IO) {
        val channel = catalog.channel(id)?.toModel()
        val favourite = library.observeFavourites().first().firstOrNull { it.itemId == id }
        // An id with no catalog channel counts only when a favourite row exists for it and its
        // kind is not LIVE.
        if (channel == null) return@withContext favourite != null && favourite.kind != "LIVE"
        val scope = libraryScope.first()
        // A channel outside the scoped playlist, excluded by the scope or not visible is never a
        // favourite, even if it has a LIVE favourite row.
        if (channel.playlistId != scope.playlistId ||
            id in scope.excludedTvIds ||
            !isChannelVisible(channel)) return@withContext false
        // A channel also counts when its category is a selected, real live category
        val inRealCategory = channel.categoryId in scope.tvCategoryIds &&
            catalog.categories(channel.playlistId, "LIVE")
                .any { it.id == channel.categoryId && LibraryPolicy.realCategory(it.id) }
        // Either condition is enough, so a channel in a selected real category counts with no
        // favourite row at all.
        favourite?.kind == "LIVE" || inRealCategory
    }

    private suspend fun recordProgressHistory(row: ProgressEntity) {
        // Progress with no watch mark writes no history.
        if (VodWatch.of(row.positionMs, row.durationMs) == WatchMark.None) return
        val vod = when (row.kind) {
            "EPISODE" -> {
                val episode = catalog.episode(row.itemId) ?: return
                // An episode is recorded under its series entry, and only when the playlist and
                // the progress row's stream URL both match.
                catalog.vodById(episode.seriesId)
                    ?.takeIf {
                        it.kind == "SERIES" &&
                            it.playlistId == episode.playlistId &&
                            episode.streamUrl == row.streamUrl
                    }
            }
            "MOVIE" -> catalog.vodById(row.itemId)
                ?.takeIf { it.kind == "MOVIE" && it.streamUrl == row.streamUrl }
            else -> null
        } ?: return
        val playlist = playlists.byId(vod.playlistId) ?: return
        val existing = prefs.zap(vod.id)
        // Only newer progress replaces history: with a stored watchedAt of 500, rows updated at
        // 400 or 500 are skipped.
        if (existing != null && existing.watchedAt >= row.updatedAt) return
        prefs.upsertZap(ZapEntity(
            channelId = vod.id,
            playlistId = vod.playlistId,
            categoryId = vod.categoryId,
            kind = vod.kind,
            name = vod.name,
            poster = vod.poster,
            groupTitle = "q-history-source:" + PlaylistSourceKey.of(playlist),
            watchedAt = row.updatedAt,
        ))
    }

    /** Records history entries for all saved progress rows. */
    private suspend fun backfillVodHistory() {
        // Every row goes through the same filters.
        library.observeAllProgress().first().forEach { recordProgressHistory(it) }
    }

    fun progressEpoch(id: String): Long = synchronized(progressEpochs) { progressEpochs.getOrPut(id) { 0L } }

}

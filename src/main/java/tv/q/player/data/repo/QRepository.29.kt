package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Programme
import tv.q.player.data.prefs.SettingsStore

/**
 * Wraps the settings store and the playlist, catalog and library DAOs; DAO work is moved to
 * Dispatchers.IO, except in progressOf, which runs on the caller's dispatcher.
 */
class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val library: LibraryDao,
) {
    /**
     * Serialises prepareProgressForPlayback calls within one instance; saveProgress does not take
     * this lock.
     */
    private val progressMutex = Mutex()

    /** Prepares the playback position under the progress mutex; once started, the work is not cancelled. */
    suspend fun prepareProgressForPlayback(
        id: String,
        kind: MediaKind,
        fromStart: Boolean,
    ): PreparedProgress = withContext(Dispatchers.IO) {
        progressMutex.withLock {
            // Checks cancellation after the lock is acquired, so a caller cancelled while waiting
            // throws here and the library is never touched; past this check the NonCancellable
            // block always runs to completion.
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) { library.prepareProgressForPlayback(id, kind, fromStart) }
        }
    }

    suspend fun saveProgress(
        id: String,
        kind: MediaKind,
        positionMs: Long,
        durationMs: Long,
        title: String,
        artwork: String?,
        streamUrl: String?,
        epoch: Long,
    ): Unit = withContext(Dispatchers.IO) {
        // The epoch is passed to the library together with the position, and no lock is held here.
        library.saveStaleSafeProgress(id, kind, positionMs, durationMs, title, artwork, streamUrl, epoch)
    }

    /**
     * Returns null when the library has no progress row for the id.
     */
    suspend fun progressOf(id: String): ContinueItem? = library.progress(id)?.let(ProgressEntity::toModel)

    suspend fun progressFor(ids: List<String>): List<ContinueItem> = withContext(Dispatchers.IO) {
        // Each returned entity is mapped to a ContinueItem in the order the library returns them.
        library.progressForIds(ids).map(ProgressEntity::toModel)
    }

    /**
     * Searches the active playlist. Queries shorter than two characters return nothing.
     * Hidden categories and, with parental control on, adult content are left out.
     */
    suspend fun search(query: String): SearchBundle = withContext(Dispatchers.IO) {
        // Without an active playlist an empty bundle is returned before the query is even looked
        // at.
        val playlist = playlists.active() ?: return@withContext SearchBundle()
        val q = query.trim()
        // Length is measured after trimming, so " a " counts as one character and yields an empty
        // bundle.
        if (q.length < 2) return@withContext SearchBundle()
        val pattern = likeContains(q)

        // Read once; the same flag drives both category hiding and the per-item adult checks
        // below.
        val adult = settings.parentalEnabled.first()
        // Copied into a mutable set so adult categories can be added without touching the stored
        // set.
        val hidden = hiddenCategoryIds.first().toMutableSet()
        if (adult) {
            // Category names that look adult also hide everything they contain.
            for (kind in listOf("LIVE", "MOVIE", "SERIES")) {
                catalog.categories(playlist.id, kind)
                    .filter { looksAdult(it.name, null) }
                    .forEach { hidden += it.id }
            }
        }

        val channels = searchVisiblePages(
            40,
            { offset -> catalog.searchChannelPage(playlist.id, pattern, offset) },
            { channel ->
                channel.categoryId !in hidden && (!adult || !channel.isAdult)
            },
        )

        // Movies are gathered before series, so the combined list keeps that order.
        val vods = listOf("MOVIE", "SERIES").flatMap { kind ->
            searchVisiblePages(
                120,
                { offset -> catalog.searchVodPage(playlist.id, kind, pattern, offset) },
                { vod ->
                    vod.categoryId !in hidden && (!adult || !vod.isAdult)
                },
            )
        }

        // One timestamp is taken so every programme page is queried against the same instant.
        val now = System.currentTimeMillis()
        val programmes = searchVisiblePages(
            50,
            { offset -> catalog.searchProgrammePage(playlist.id, pattern, now, offset) },
            { programme ->
                val channelId = programme.channelId
                // A programme without a channel id is kept; otherwise its channel is looked up and
                // the programme dropped if that channel is hidden or adult-filtered, costing one
                // channelsByIds query per programme checked.
                channelId == null || catalog.channelsByIds(listOf(channelId)).none { channel ->
                    channel.categoryId in hidden || (adult && channel.isAdult)
                }
            },
        )

        // distinct stops repeated ids when several programmes share a channel.
        val matchingProgrammeChannelIds = programmes.mapNotNull(Programme::channelId).distinct()
        // Skips the channel query entirely when no matching programme has a channel id.
        val programmeChannels = if (matchingProgrammeChannelIds.isEmpty()) {
            emptyList()
        } else {
            // The result is filtered again, dropping channels from other playlists, hidden
            // categories and, under parental control, adult ones, then keyed by channel id.
            catalog.channelsByIds(matchingProgrammeChannelIds)
        }
            .filter { channel ->
                channel.playlistId == playlist.id &&
                    channel.categoryId !in hidden &&
                    (!adult || !channel.isAdult)
            }
            .associateBy(ChannelEntity::id, ChannelEntity::toModel)
        // Holds channel matches, movie and series matches together, programmes, and the channel-id
        // map.
        SearchBundle(channels, vods, programmes, programmeChannels)
    }
}

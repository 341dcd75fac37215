/*
 * Opens the Room DAOs once and exposes Flows that the UI observes, while network refreshes run in
 * a background scope. Most Flows start from the active playlist and use transformLatest, so
 * switching playlists cancels the old query before the new one starts. Hidden, locked and parental
 * settings are merged into one hidden-id set, which then filters categories and logo URLs.
 * Property initializers and the three init blocks run top to bottom, so each init block can only
 * rely on members declared above it. Locks, caches and concurrent maps are shared with other code
 * in the module through internal members.
 */
package tv.q.player.data.repo

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgCompletedImports
import tv.q.player.data.epg.EpgIngestQueue
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting
import tv.q.player.data.remote.xtream.XtreamSeriesInfo

/**
 * Wraps Room as the cache and the network as a refresher: UI observes Flows
 * from the database.
 */
class QRepository(
    val db: QDatabase,
    private val http: OkHttpClient,
    private val json: Json,
    val settings: SettingsStore,
) {
    /**
     * Each DAO is fetched once, here, and the rest of the class and module reuse these references.
     */
    internal val playlists = db.playlistDao()
    internal val catalog = db.catalogDao()
    internal val epg = db.epgDao()
    internal val library = db.libraryDao()
    internal val searches = db.searchHistoryDao()
    internal val prefs = db.prefsDao()
    internal val lists = db.listDao()
    /**
     * FavouriteWriter gets only three DAO function references (insert, delete and reorder), not
     * the whole library DAO.
     */
    internal val favouriteWriter = FavouriteWriter(
        library::insertFavourite,
        library::deleteFavourite,
        library::setFavouriteOrder,
    )

    // Process-wide scope for background work; uncaught failures are swallowed.
    private val ingestScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> },
    )

    /**
     * The queue shares ingestScope, so its jobs run on Dispatchers.IO, and under the SupervisorJob
     * one failed job does not cancel the others.
     */
    private val ingestQueue = EpgIngestQueue(ingestScope)

    init {
        // Keep the playlist query collected for the process lifetime.
        ingestScope.launch {
            // The empty collector throws away every row; only the open subscription matters, and
            // it ends only if ingestScope is cancelled.
            playlists.observeAll().collect { }
        }
    }

    internal val epgUpdates = EpgUpdateState()
    /**
     * Reads the same status flow as epgUpdates, so status changes show here with no extra copy.
     */
    internal val epgStatus: StateFlow<String?> = epgUpdates.status

    // Only series info whose episodes all carry an id is cached.
    private val seriesInfoCache = SeriesInfoCache<XtreamSeriesInfo>({ info ->
        info.episodes?.values?.all { episodes -> episodes.all { episode -> !episode.id.isNullOrBlank() } } == true
    })
    private val completedEpg = EpgCompletedImports()
    private val manualRefreshMutex = Mutex()
    /**
     * Shared with other code in the module through internal visibility.
     */
    internal val catalogMutationLocks = CatalogMutationLocks()

    /**
     * Starts as null; other code in the module writes it, and loadStatus is the read-only view of
     * it.
     */
    internal val _loadStatus = MutableStateFlow<String?>(null)
    val loadStatus: StateFlow<String?> = _loadStatus.asStateFlow()

    /** Live catalog-parse progress. */
    internal val _catalogProgress = MutableStateFlow(CatalogProgress())
    /**
     * Read-only view of _catalogProgress, which starts as an empty CatalogProgress.
     */
    val catalogProgress: StateFlow<CatalogProgress> = _catalogProgress.asStateFlow()

    // ── The Guide ────────────────────────────────────────────────────────────
    private val nowMutex = Mutex()
    internal val epgMutex = Mutex()
    /**
     * Starts empty; cachedNowNext is the read-only view of it.
     */
    private val _nowNextCache = MutableStateFlow<Map<String, NowNext>>(emptyMap())
    val cachedNowNext: StateFlow<Map<String, NowNext>> = _nowNextCache.asStateFlow()
    /**
     * Starts at 0; outside readers see only the read-only epgRevision.
     */
    private val _epgRevision = MutableStateFlow(0L)
    val epgRevision: StateFlow<Long> = _epgRevision.asStateFlow()
    /**
     * A LinkedHashMap keeps its category keys in the order they were first added.
     */
    private val nowNextByCategory = LinkedHashMap<String, Map<String, NowNext>>()
    /**
     * newBuilder shares the injected client's connection pool and settings, but allows 30 s to
     * connect and up to 180 s between reads.
     */
    private val epgHttp = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Turns database rows into Playlist models on every emission.
     */
    private val playlistList: Flow<List<Playlist>> =
        playlists.observeAll().map { rows -> rows.map { it.toModel() } }
    /**
     * Emits null while no playlist is active, and libraryScope then emits null too.
     */
    private val activePlaylist: Flow<Playlist?> =
        playlists.observeActive().map { it?.toModel() }
    /** Active playlist, profile and personal-library mode, deduplicated. */
    internal val libraryScope: Flow<LibraryScope?> =
        combine(
            activePlaylist,
            settings.activeProfileId,
            settings.personalLibrary,
        ) { playlist, activeProfile, personalLibrary ->
            playlist?.let { LibraryScope(it.id, activeProfile, personalLibrary) }
        }.distinctUntilChanged()

    /**
     * lazy runs personalCategories only on first access, and the default synchronized mode makes
     * sure it runs once.
     */
    internal val favouriteTvCategories by lazy { personalCategories() }

    /** Watch progress keyed by item id. */
    val watchById: Flow<Map<String, ContinueItem>> =
        library.observeAllProgress().map { rows -> rows.associate { row -> row.id to row.toContinueItem() } }

    /**
     * Turning the list into a set removes duplicate ids and makes the membership checks below
     * cheap.
     */
    private val rawHiddenCategoryIds: Flow<Set<String>> =
        prefs.observeHiddenIds().map { it.toSet() }
    /**
     * Passed through from settings without change; hiddenCategoryIds merges it in only when
     * parental protection is on.
     */
    val lockedCategoryIds: Flow<Set<String>> = settings.lockedCategoryIds
    // Locked categories are hidden only while parental protection is on.
    private val hiddenCategoryIds: Flow<Set<String>> = combine(
        rawHiddenCategoryIds,
        lockedCategoryIds,
        settings.parentalEnabled,
    ) { hidden, locked, parental ->
        if (parental) hidden + locked else hidden
    }
    /**
     * Pinned ids as a set, so duplicate rows collapse.
     */
    private val pinnedCategoryIds: Flow<Set<String>> =
        prefs.observePinnedIds().map { it.toSet() }

    /** Snapshot of the active playlist's visibility state, shared eagerly. */
    private val categoryVisibility: StateFlow<Visibility?> = combine(
        activePlaylist,
        hiddenCategoryIds,
        settings.parentalEnabled,
    ) { playlist, hidden, parental ->
        if (playlist == null) null
        else Visibility(
            parental = parental,
            playlistId = playlist.id,
            hiddenCategoryIds = hidden,
        )
    }.stateIn(ingestScope, SharingStarted.Eagerly, null)

    /** Channel-logo URLs for prefetch. Kept tiny — and only values changed — so poster
     *  prefetch doesn't re-fire on every catalog write. */
    internal val channelLogoUrls = combine(
            activePlaylist,
            hiddenCategoryIds,
            settings.parentalEnabled,
        ) { playlist, hidden, parental -> Triple(playlist, hidden, parental) }
        .transformLatest { (playlist, hidden, parental) ->
            if (playlist == null) emit(emptyList()) else emitAll(
                catalog.observeChannelLogoUrls(
                    playlist.id,
                    if (parental) hidden.toList() else emptyList(),
                ),
            )
        }
        .distinctUntilChanged()

    /**
     * The last loaded live categories and channels; both start empty.
     */
    internal var lastLiveCats: List<Category> = emptyList()
    internal var lastLiveCh: List<Channel> = emptyList()
    /**
     * A concurrent map, so several coroutines can write VOD lists by string key at the same time.
     */
    internal val lastVod = java.util.concurrent.ConcurrentHashMap<String, List<VodItem>>()
    // Raw live categories of the active playlist.
    val liveCategories = activePlaylist
        .transformLatest { p -> if (p == null) emit(emptyList<Category>()) else emitAll(catalog.observeLiveCategories(p.id)) }
    /**
     * Example: hidden {a}, locked {b}, parental on drops both a and b; with parental off only a is
     * dropped.
     */
    private val visibleLiveCategories = combine(liveCategories, hiddenCategoryIds) { cats, hidden ->
        cats.filterNot { it.id in hidden }
    }

    /**
     * Runs after liveCategories has been initialized, because it is declared above this block.
     */
    init {
        // Keep the live-category query collected for the process lifetime.
        ingestScope.launch {
            // Same empty collector; it only keeps the live-category query subscribed.
            liveCategories.collect { }
        }

        // Recovery net: if a few seconds after launch the local live catalog is
        // still empty, kick one full refresh. It only fires when empty, so it
        // can't loop or thrash.
        ingestScope.launch {
            delay(8_000)
            // If the count query throws, the default 1 counts as non-empty and the block returns.
            // Only a successful count of 0 goes on to refresh.
            if (runCatching { liveChannelCount() }.getOrDefault(1) > 0) return@launch
            Log.w("QRepo", "live catalog empty — recovering")
            // runCatching swallows any failure from the refresh, so the recovery never retries.
            runCatching { refresh(force = true) }
        }
    }

    /** Recent-channel ids resolved to their channels, in press order (missing
     *  channels — e.g. after a playlist change — are skipped). */
    internal val recentZaps = visibleChannels(activePlaylist.transformLatest { p ->
        if (p == null) emit(emptyList()) else emitAll(catalog.observeRecentChannelIds(p.id))
    })
    /**
     * The raw hidden-category rows, without the locked categories that hiddenCategoryIds merges
     * in.
     */
    private val hiddenCategories: Flow<List<CategoryPrefEntity>> = prefs.observeHidden()
    /**
     * A null playlist emits one empty list; a new playlist cancels the previous category query.
     */
    internal val movieCategories = activePlaylist.transformLatest { p ->
        if (p == null) emit(emptyList()) else emitAll(catalog.observeVodCategories(p.id))
    }
    internal val seriesCategories = activePlaylist.transformLatest { p ->
        if (p == null) emit(emptyList()) else emitAll(catalog.observeSeriesCategories(p.id))
    }

    /** Undo snapshots for bulk visibility changes. */
    private val bulkVisibilityUndo = ConcurrentHashMap<String, Map<String, Boolean>>()
    /**
     * If the query fails, catch emits one empty list and the flow then completes.
     */
    val searchHistory: Flow<List<String>> = searches.observe()
        .map { rows -> rows.map { it.query } }
        .catch { emit(emptyList()) }
    /**
     * True as soon as any playlist row exists, whether or not one is active.
     */
    val hasUserPlaylist: Flow<Boolean> = playlistList.map { list -> list.isNotEmpty() }
    internal val personalLibraryMutex = Mutex()

    init {
        ingestScope.launch {
            try {
                // The reconciliation runs only while personalLibraryMutex is held, so it cannot
                // interleave with other work that takes this lock.
                personalLibraryMutex.withLock { recoverMyListRestoreLocked() }
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation working; all other exceptions are only logged.
                throw e
            } catch (e: Exception) {
                // Keep browsing available; later local My Q edits retry the reconciliation.
                android.util.Log.w("QRepo", "My Q local reconciliation pending; later edits will retry")
            }
        }
    }
    /**
     * Keys are held weakly, so an entry goes away once its ReorderSnapshot is no longer reachable.
     * synchronizedMap guards each single call, but iterating still needs manual locking.
     */
    internal val reorderTickets = Collections.synchronizedMap(
        WeakHashMap<ReorderSnapshot, ReorderCapture>(),
    )
    /**
     * A plain Any that is useful only by its identity.
     */
    internal val reorderOwner = Any()
    internal val progressMutex = Mutex()
    /**
     * Concurrent map from string key to Long, safe to update from several coroutines at once.
     */
    internal val progressEpochs = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Each call builds a new client with a 20 s connect and 60 s read timeout, then hands it to
     * PlaylistRouting.decorate. If the repository gets such a client, epgHttp raises these to 30 s
     * and 180 s.
     */
    companion object {
        /** OkHttp with the app's DNS resolver and per-playlist routing applied. */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(OkHttpClient.Builder()
            .dns(QDns)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .build())
    }
}

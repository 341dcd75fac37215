/*
 * Builds the shared data layer over one Room database: every DAO is taken from `db` once, and the
 * public flows combine DAO observations with `SettingsStore` values. Playlist flows wait for the
 * automatic list repair flag, so `activePlaylist`, `libraryScope` and `recentZaps` emit nothing
 * until it is set. Category rules run in stages: category prefs become hidden, locked and pinned
 * id sets, which merge into one `Visibility` held hot in `ingestScope`. That `Visibility` then
 * filters the live, movie and series category lists. The internal mutexes, caches and mutable
 * flows are state that other repository code reads and writes directly.
 */
package tv.q.player.data.repo

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgCompletedImports
import tv.q.player.data.epg.EpgIngestQueue
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.local.EpgDao
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.ListDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.local.QDatabase
import tv.q.player.data.local.SearchHistoryDao
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.remote.xtream.XtreamSeriesInfo
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

/**
 * `db` is the only source of DAOs here. `settings` supplies the active playlist id, the repair
 * flag and the adult unlock flag that gate most flows.
 */
class QRepository(
    internal val db: QDatabase,
    private val http: OkHttpClient,
    private val json: Json,
    internal val settings: SettingsStore,
) {
    private var activeEpgNotice: Long? = null
    internal var lastLiveCatsPlaylist: String? = null

    /**
     * Marked volatile so that a write from one thread is seen by readers on other threads without
     * taking a lock.
     */
    @Volatile
    internal var quietLoad: Boolean = false

    internal val playlists: PlaylistDao = db.playlistDao()
    internal val catalog: CatalogDao = db.catalogDao()
    internal val epg: EpgDao = db.epgDao()
    internal val library: LibraryDao = db.libraryDao()
    internal val searches: SearchHistoryDao = db.searchHistoryDao()
    internal val prefs: PrefsDao = db.prefsDao()
    internal val lists: ListDao = db.listDao()
    /**
     * Writes through the same `ListDao` instance that this class exposes as `lists`.
     */
    internal val favouriteWriter = FavouriteWriter(lists)
    /**
     * `SupervisorJob` keeps one failed child from cancelling the others. This scope also keeps
     * `categoryVisibility` and `visibleLiveCategories` collecting for as long as the repository
     * lives.
     */
    private val ingestScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ingestQueue: EpgIngestQueue = EpgIngestQueue(ingestScope)
    /**
     * Gets the queue through a lambda, not as a value, so `EpgUpdateState` reads it only when it
     * calls the lambda.
     */
    internal val epgUpdates = EpgUpdateState(prefs) { ingestQueue }
    val epgStatus: StateFlow<String?> = epgUpdates.status
    private val seriesInfoCache = SeriesInfoCache<XtreamSeriesInfo>()
    private val completedEpg = EpgCompletedImports(prefs)
    private val manualRefreshMutex = Mutex()
    internal val catalogMutationLocks = CatalogMutationLocks()

    /**
     * Starts as null. `loadStatus` below is the read-only view that screens observe.
     */
    internal val _loadStatus = MutableStateFlow<String?>(null)

    // Serialises EPG writes.
    internal val epgMutex = Mutex()

    /** What the catalog is doing right now; shared by every screen. */
    val loadStatus: StateFlow<String?> = _loadStatus

    // Progress of the current catalog load.
    internal val _catalogProgress = MutableStateFlow<CatalogProgress?>(null)
    /**
     * Null until a catalog load publishes progress.
     */
    val catalogProgress: StateFlow<CatalogProgress?> = _catalogProgress

    // Now/next per channel id for the guide.
    private val nowMutex = Mutex()
    /**
     * Starts empty. A channel id may map to null, because the value type allows "no now/next" as
     * an entry.
     */
    private val _nowNextCache = MutableStateFlow<Map<String, NowNext?>>(emptyMap())
    val cachedNowNext: StateFlow<Map<String, NowNext?>> = _nowNextCache

    // Bumped whenever now/next data changes, so the guide can redraw.
    private val _epgRevision = MutableStateFlow(0L)
    /**
     * Starts at 0.
     */
    val epgRevision: StateFlow<Long> = _epgRevision

    // Now/next maps per category.
    private val nowNextByCategory = LinkedHashMap<String, Map<String, NowNext?>>()

    /**
     * Separate from the constructor's `http`. It is built by `okHttp()`, so it carries that
     * function's DNS, timeouts and routing decoration.
     */
    private val epgHttp: OkHttpClient = okHttp()

    /** Every playlist, emitted once automatic list repair has finished. */
    val playlistList: Flow<List<Playlist>> = combine(
        playlists.observeAll(),
        settings.automaticListsRepairDone,
    ) { items, restored -> if (restored) items else null }
        .filterNotNull()
        .flowOn(Dispatchers.Default)

    /**
     * Falls back to the first playlist when the stored id matches none. For example, id "b" with
     * playlists [a, c] gives a. It is null only when there are no playlists at all.
     */
    val activePlaylist: Flow<Playlist?> =
        combine(settings.activePlaylistId, playlistList) { id, pls -> pls.find { it.id == id } ?: pls.firstOrNull() }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)

    /**
     * Null when there is no active playlist. Equal scopes emitted in a row are dropped, so a
     * change to other playlist fields does not re-emit.
     */
    private val libraryScope: Flow<LibraryScope?> =
        activePlaylist.map { active -> active?.id?.let(LibraryScope::forPlaylist) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)

    /** Favourited categories that are not hidden. */
    private val favouriteTvCategories: Flow<List<Category>> by lazy {
        // Although declared lazy, this is first read by the `pinnedCategoryIds` initializer, so it
        // is built during construction. Every emission from either source recomputes the hidden
        // set.
        combine(catalog.observeFavouriteCategories(), prefs.observeCategoryPrefs()) { favourites, prefs ->
            val hidden = prefs.filter { it.hidden }.map { it.categoryId }.toSet()
            // Keeps the DAO's order and drops only categories flagged hidden; locked favourites
            // stay in the list.
            favourites.filterNot { it.id in hidden }
        }
    }

    /** Continue-watching rows keyed by content id. */
    private val watchById: Flow<Map<String, ContinueItem>> =
        prefs.observeContinue(50).map { rows -> rows.associateBy { it.contentId } }

    /** Every hidden category id, as a set. */
    private val rawHiddenCategoryIds: Flow<Set<String>> =
        prefs.observeCategoryPrefs().map { prefs ->
            prefs.filter { it.hidden }.map { it.categoryId }.toSet()
        }

    /** Every locked category id, as a set. */
    private val lockedCategoryIds: Flow<Set<String>> =
        prefs.observeCategoryPrefs().map { prefs ->
            prefs.filter { it.locked }.map { it.categoryId }.toSet()
        }

    // Locked categories count as hidden until adult content is unlocked.
    private val hiddenCategoryIds: Flow<Set<String>> =
        combine(
            rawHiddenCategoryIds, lockedCategoryIds, settings.adultUnlocked,
        ) { hidden, locked, unlocked -> if (unlocked) hidden else hidden + locked }

    /** Favourited category ids, pinned to the top. */
    private val pinnedCategoryIds: Flow<Set<String>> =
        favouriteTvCategories.map { it.map { c -> c.id }.toSet() }

    /**
     * Starts collecting eagerly at construction and holds `Visibility()` until every upstream has
     * emitted. `hidden` already includes the locked ids whenever adult content is locked.
     */
    private val categoryVisibility: StateFlow<Visibility> = combine(
        hiddenCategoryIds,
        pinnedCategoryIds,
        settings.adultUnlocked,
        lockedCategoryIds,
    ) { hidden, pinned, unlocked, locked -> Visibility(hidden, pinned, unlocked, locked) }
        .flowOn(Dispatchers.Default)
        .stateIn(ingestScope, SharingStarted.Eagerly, Visibility())

    /** Channel logo URLs, for prefetching. */
    val channelLogoUrls: Flow<List<String>> =
        catalog.observeChannelLogoUrls()

    /**
     * In-memory copies of the last live categories and channels, empty at first. `lastLiveChKey`
     * stays null until something sets it.
     */
    internal var lastLiveCats: List<Category> = emptyList()
    internal var lastLiveCh: List<Channel> = emptyList()
    internal var lastLiveChKey: String? = null

    // VOD item lists cached per key.
    internal val lastVod: ConcurrentHashMap<String, List<VodItem>> = ConcurrentHashMap()

    /**
     * Unfiltered. Hidden and locked categories are removed only in `visibleLiveCategories`.
     */
    val liveCategories: Flow<List<Category>> =
        catalog.observeLiveCategories()

    /** Live categories filtered by [categoryVisibility]. */
    val visibleLiveCategories: Flow<List<Category>> =
        combine(liveCategories, categoryVisibility, ::recomputeVisibleCategories)
            .flowOn(Dispatchers.Default)
            .stateIn(ingestScope, SharingStarted.Eagerly, emptyList())

    /** Recently watched live channels; empty when none. */
    val recentZaps: Flow<List<Channel>> =
        combine(prefs.observeLiveHistory(7), libraryScope) { recent, scope ->
            if (recent.isEmpty()) {
                // Returns early, so no channel lookups run and the result is empty whatever the
                // scope is.
                return@combine emptyList()
            }
            // Keeps history order. Each id is resolved through the current scope, or null when
            // there is none, and entries with no matching channel are dropped.
            recent.mapNotNull { catalog.channel(scope?.liveRef(it.channelId)) }
        }.flowOn(Dispatchers.Default)

    /**
     * Uses only the hidden flag; locked categories are not included, unlike in
     * `hiddenCategoryIds`.
     */
    private val hiddenCategories: Flow<List<CategoryPrefEntity>> =
        prefs.observeCategoryPrefs().map { prefs -> prefs.filter { it.hidden } }

    /** Visible movie categories. */
    val movieCategories: Flow<List<Category>> =
        combine(catalog.observeMovieCategories(), categoryVisibility) { categories, visibility ->
            categories.filter { visibility.public(it.id) }
        }

    /** Visible series categories. */
    val seriesCategories: Flow<List<Category>> =
        combine(catalog.observeSeriesCategories(), categoryVisibility) { categories, visibility ->
            categories.filter { visibility.public(it.id) }
        }.flowOn(Dispatchers.Default)

    // Visibility states saved before a bulk change, so it can be undone.
    private val bulkVisibilityUndo: ConcurrentHashMap<String, Map<String, Boolean>> = ConcurrentHashMap()

    val searchHistory: Flow<List<String>> = searches.observe()
        .flowOn(Dispatchers.Default)

    /**
     * True only when the stored id matches a real playlist; unlike `activePlaylist`, it has no
     * fallback to the first entry. It emits only after repair, because it reads `playlistList`.
     */
    private val hasUserPlaylist: Flow<Boolean> =
        combine(playlistList, settings.activePlaylistId) { playlists, activeId ->
            playlists.any { it.id == activeId }
        }

    internal val personalLibraryMutex = Mutex()

    // Pending reorder captures, keyed by the snapshot they were taken from.
    internal val reorderTickets: MutableMap<ReorderSnapshot, ReorderCapture> = mutableMapOf()
    /**
     * A plain object that is equal only to itself, so it can act as an identity token.
     */
    internal val reorderOwner = Any()

    internal val progressMutex = Mutex()
    internal val progressEpochs: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    companion object {
        private const val TAG = "QRepo"

        // Each call builds a new client: `QDns` for lookups, a 20 s connect timeout, a 60 s read
        // timeout and redirects followed. The client that `PlaylistRouting.decorate` returns is
        // what the caller gets.
        fun okHttp(): OkHttpClient =
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
                .let { PlaylistRouting.decorate(it) }
    }
}

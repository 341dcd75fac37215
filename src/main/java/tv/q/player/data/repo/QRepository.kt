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

import android.content.Context
import android.util.Log
import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import tv.q.player.data.epg.CatalogHold
import tv.q.player.data.epg.EpgCompletedImports
import tv.q.player.data.epg.EpgFreshness
import tv.q.player.data.epg.EpgIngestPolicy
import tv.q.player.data.epg.EpgIngestQueue
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.epg.LiveMerge
import tv.q.player.data.epg.VodMerge
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.library.ProfileWriteGuard
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderPolicy
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.local.CategoryStat
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.EpgDao
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.local.HistoryItemEntity
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.ListDao
import tv.q.player.data.local.MyListRestoreIntentEntity
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.PlaylistType
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.CancellationException
import tv.q.player.data.repo.prepareMyListRestore as prepareMyListRestoreBody
import tv.q.player.data.repo.programmesForChannel as loadProgrammesForChannel
import tv.q.player.data.repo.programmesForChannels as loadProgrammesForChannels
import tv.q.player.data.repo.zapNeighbors as zapNeighborsLoad
import tv.q.player.data.repo.nowNextBatch as nowNextBatchLoad
import tv.q.player.data.local.SearchHistoryDao
import tv.q.player.data.local.UserListEntity
import tv.q.player.data.local.UserListItemEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.local.ZapEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistExpiry
import tv.q.player.data.model.Programme
import tv.q.player.data.model.UserList
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.data.remote.epg.XmltvParser
import tv.q.player.data.remote.m3u.M3uParser
import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamCategory
import tv.q.player.data.remote.xtream.XtreamLiveStream
import tv.q.player.data.remote.xtream.XtreamSeries
import tv.q.player.data.remote.xtream.XtreamSeriesInfo
import tv.q.player.data.remote.xtream.XtreamUrls
import tv.q.player.data.remote.xtream.XtreamVodStream
import tv.q.player.demo.DemoCatalog
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting
import tv.q.player.ui.player.LiveVodMatch
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark

/**
 * Wraps Room as the cache and the network as a refresher: UI observes Flows
 * from the database.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class QRepository(
    val db: QDatabase,
    private val http: OkHttpClient,
    private val json: Json,
    val settings: SettingsStore,
) {
    internal var activeEpgNotice: Long? = null
    internal var lastLiveCatsPlaylist: String? = null

    /**
     * Marked volatile so that a write from one thread is seen by readers on other threads without
     * taking a lock.
     */
    @Volatile
    internal var quietLoad: Boolean = false

    /**
     * Each DAO is fetched once, here, and the rest of the class and module reuse these references.
     */
    internal val playlists: PlaylistDao = db.playlistDao()
    internal val catalog: CatalogDao = db.catalogDao()
    internal val epg: EpgDao = db.epgDao()
    internal val library: LibraryDao = db.libraryDao()
    internal val searches: SearchHistoryDao = db.searchHistoryDao()
    internal val prefs: PrefsDao = db.prefsDao()
    internal val lists: ListDao = db.listDao()
    /**
     * FavouriteWriter gets only three DAO function references (insert, delete and reorder), not
     * the whole library DAO.
     */
    internal val favouriteWriter = FavouriteWriter(
        library::isFavourite,
        library::addFavourite,
        library::removeFavourite,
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
    val epgStatus: StateFlow<String?> = epgUpdates.status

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
    val playlistList: Flow<List<Playlist>> =
        playlists.observeAll().map { rows -> rows.map { it.toModel() } }
    /**
     * Emits null while no playlist is active, and libraryScope then emits null too.
     */
    val activePlaylist: Flow<Playlist?> =
        playlists.observeActive().map { it?.toModel() }
    /** Active playlist, profile and personal-library mode, deduplicated. */
    val libraryScope: Flow<LibraryScope> =
        combine(
            activePlaylist,
            settings.activeProfileId,
            settings.personalLibrary,
        ) { playlist, activeProfile, personalLibrary ->
            resolveLibraryScope(playlist, activeProfile, personalLibrary)
        }.distinctUntilChanged()

    /**
     * lazy runs personalCategories only on first access, and the default synchronized mode makes
     * sure it runs once.
     */
    internal val favouriteTvCategories by lazy { personalCategories() }

    /** Watch progress keyed by item id. */
    val watchById: Flow<Map<String, ContinueItem>> =
        library.observeAllProgress().map { rows -> rows.associate { row -> row.id to row.toModel() } }

    /**
     * Turning the list into a set removes duplicate ids and makes the membership checks below
     * cheap.
     */
    internal val rawHiddenCategoryIds: Flow<Set<String>> =
        prefs.observeHiddenIds().map { it.toSet() }
    /**
     * Passed through from settings without change; hiddenCategoryIds merges it in only when
     * parental protection is on.
     */
    val lockedCategoryIds: Flow<Set<String>> = settings.lockedCategoryIds
    // Locked categories are hidden only while parental protection is on.
    val hiddenCategoryIds: Flow<Set<String>> = combine(
        rawHiddenCategoryIds,
        lockedCategoryIds,
        settings.parentalEnabled,
    ) { hidden, locked, parental ->
        if (parental) hidden + locked else hidden
    }
    /**
     * Pinned ids as a set, so duplicate rows collapse.
     */
    internal val pinnedCategoryIds: Flow<Set<String>> =
        prefs.observePinnedIds().map { it.toSet() }

    /** Snapshot of the active playlist's visibility state, shared eagerly. */
    val categoryVisibility: StateFlow<Visibility?> = combine(
        activePlaylist,
        hiddenCategoryIds,
        settings.parentalEnabled,
    ) { playlist, hidden, parental ->
        if (playlist == null) null
        else Visibility(
            pinOn = parental,
            playlistId = playlist.id,
            excluded = hidden,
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
            emitLogoUrls(this, Visibility(playlist?.id, hidden, parental))
        }
        .distinctUntilChanged()

    /**
     * The last loaded live categories and channels; both start empty.
     */
    internal var lastLiveCats: List<Category> = emptyList()
    internal var lastLiveCh: List<Channel> = emptyList()
    internal var lastLiveChKey: String? = null
    /**
     * A concurrent map, so several coroutines can write VOD lists by string key at the same time.
     */
    internal val lastVod = java.util.concurrent.ConcurrentHashMap<String, List<VodItem>>()
    // Raw live categories of the active playlist.
    val liveCategories = activePlaylist
        .transformLatest { p -> emitLiveCategories(this, p) }
    /**
     * Example: hidden {a}, locked {b}, parental on drops both a and b; with parental off only a is
     * dropped.
     */
    val visibleLiveCategories = combine(liveCategories, hiddenCategoryIds) { cats, hidden ->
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
            runCatching { refresh() }
        }
    }

    /** Recent-channel ids resolved to their channels, in press order (missing
     *  channels — e.g. after a playlist change — are skipped). */
    internal val recentZaps = activePlaylist.transformLatest { p ->
        emitRecentZaps(this, p)
    }.visibleChannels()
    /**
     * The raw hidden-category rows, without the locked categories that hiddenCategoryIds merges
     * in.
     */
    internal val hiddenCategories: Flow<List<CategoryPrefEntity>> = prefs.observeHidden()
    /**
     * A null playlist emits one empty list; a new playlist cancels the previous category query.
     */
    internal val movieCategories = activePlaylist.transformLatest { p -> emitMovieCategories(this, p) }
    internal val seriesCategories = activePlaylist.transformLatest { p ->
        if (p == null) emit(emptyList()) else emitAll(catalog.observeCategories(p.id, "SERIES").map { rows -> rows.map { it.toModel() } })
    }

    /** Undo snapshots for bulk visibility changes. */
    private val bulkVisibilityUndo = ConcurrentHashMap<String, Map<String, Boolean>>()
    /**
     * If the query fails, catch emits one empty list and the flow then completes.
     */
    val searchHistory: Flow<List<String>> = searches.observe()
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
        private const val TAG = "QRepo"

        /** OkHttp with the app's DNS resolver and per-playlist routing applied. */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(OkHttpClient.Builder()
            .dns(QDns)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .build())
    }

    /*
     * Acts as the data layer over the Room database, the settings store and the catalogue and library
     * DAOs, and exposes flows for the UI to collect. Catalogue loads report through setProgress, which
     * merges partial counts into one progress value and derives the status line from that same value,
     * so the two flows never disagree. Favourite and personal-category flows are rebuilt from the
     * current library scope with flatMapLatest, which drops the old scope's query when the scope
     * changes. Continue-watching rows are rebuilt on the IO dispatcher whenever the active playlist or
     * the progress rows change, and holdVod keeps the last accepted VOD list for each key.
     */



    internal fun setProgress(
        phase: String,
        live: Int? = null,
        movies: Int? = null,
        series: Int? = null,
        programmes: Int? = null,
    ) {
        // A quiet load changes neither the progress nor the status line, so the last published
        // state stays on screen.
        if (quietLoad) return                     // quiet loads mustn't touch the UI
        // A null argument keeps the previous count. For example, with live 120 and movies 40,
        // setProgress("Series", series = 7) publishes live 120, movies 40 and series 7, and
        // programmes stays unchanged.
        val value = _catalogProgress.value
        val now = CatalogProgress(
            phase,
            live ?: value.live,
            movies ?: value.movies,
            series ?: value.series,
            programmes ?: value.programmes,
        )
        _catalogProgress.value = now
        // One source of truth — the line is derived from the same progress value.
        _loadStatus.value = now.line()
    }

    /**
     * Joins the stored favourite ids with the ids of the scope's favourite channels. distinct
     * keeps the first occurrence, so stored ids come first and duplicates are dropped. Each access
     * of the getter builds a new flow.
     */
    val favourites: Flow<List<String>>
        get() = combine(library.observeFavourites(), effectiveFavouriteChannels()) { ids, channels ->
            (ids.map { it.itemId } + channels.map { it.id }).distinct()
        }

    private fun personalCategories(): Flow<List<Category>> =
        libraryScope.flatMapLatest { scope -> flow { emitPersonalCategories(this@QRepository, scope) } }

    /**
     * Favourite channels for the current library scope, optionally limited to one
     * group or to individually favourited channels.
     */
    internal fun effectiveFavouriteChannels(group: String? = null, individualOnly: Boolean = false): Flow<List<Channel>> =
        libraryScope.flatMapLatest { scope -> favouriteChannelsFlow(scope, group.orEmpty(), individualOnly) }

    fun observeIndividualFavouriteChannels(): Flow<List<Channel>> = effectiveFavouriteChannels(individualOnly = true)

    /**
     * "FAV" returns all of the scope's favourites, and "FAVCAT:News" narrows them to group "News".
     * Any other category emits a single empty list.
     */
    fun observePersonalGuideChannels(category: String): Flow<List<Channel>> = when {
        category == "FAV" -> effectiveFavouriteChannels()
        category.startsWith("FAVCAT:") ->
            effectiveFavouriteChannels(group = category.removePrefix("FAVCAT:"))
        else -> flowOf(emptyList())
    }

    /** Emits once on start and again whenever the vod or categories tables change. */
    internal val continueCatalogChanges: Flow<Unit>
        get() = callbackFlow {
            // Room calls onInvalidated after writes to these tables. Because of conflate, trySend
            // never fails for lack of buffer space, and a slow collector sees only one pending
            // signal.
            val observer = object : InvalidationTracker.Observer(arrayOf("vod", "channel_categories")) {
                override fun onInvalidated(tables: Set<String>) {
                    trySend(Unit)
                }
            }
            db.invalidationTracker.addObserver(observer)
            // Emits once up front so collectors compute their result before any table changes.
            trySend(Unit)
            // Keeps the flow open until the collector cancels, then unregisters the observer from
            // the tracker.
            awaitClose { db.invalidationTracker.removeObserver(observer) }
        }.conflate()

    /**
     * flatMapLatest restarts the progress query when the playlist changes, and transformLatest
     * cancels an artwork build that is still running when newer rows arrive. distinctUntilChanged
     * then suppresses equal results.
     */
    val continueWatchingArtwork: Flow<List<ContinueArtworkRow>>
        get() = activePlaylist
            .flatMapLatest { playlist -> library.observeProgress().map { rows -> rows to playlist } }
            .transformLatest { (rows, playlist) ->
                emit(withContext(Dispatchers.IO) { ContinueArtworkBuilder(rows, this@QRepository, playlist).build() })
            }
            .distinctUntilChanged()

    val continueWatching: Flow<List<ContinueItem>>
        get() = continueWatchingArtwork.map { rows -> rows.map { it.item } }

    fun permitsCachedChannel(ch: Channel): Boolean {
        // Returns false until a visibility value exists, and returns false whenever pinOn is set,
        // whatever the channel's category.
        val visibility = categoryVisibility.value ?: return false
        return !visibility.pinOn &&
            CategoryAccess.allowed(
                ch.playlistId,
                ch.categoryId,
                ch.isAdult,
                visibility.playlistId,
                visibility.excluded,
                false,
            )
    }

    /** The last resolved live categories, or null before the first emission. */
    fun peekLiveCategories(): List<Category>? = lastLiveCats

    /**
     * Keeps the last accepted VOD list per key; [CatalogHold] decides whether
     * [incoming] replaces it, given whether it targets the same playlist.
     */
    internal fun holdVod(key: String, playlistId: String, incoming: List<VodItem>): List<VodItem> {
        // An empty held list makes firstOrNull null, so the first test fails and only the key
        // prefix can match. For example, key "p1|MOVIE" with playlistId "p1" counts as the same
        // target even before anything is held.
        val current = lastVod[key].orEmpty()
        val sameTarget = current.firstOrNull()?.playlistId == playlistId ||
            key.startsWith(playlistId + "|")
        // Whatever CatalogHold accepts is written back, even when it is the held list itself.
        return CatalogHold.accept(current, incoming, sameTarget).also { lastVod[key] = it }
    }

    /**
     * Combines the three kinds in the order live, movies, series. Nothing is emitted until each
     * source has emitted at least once.
     */
    fun observePlaylistCategories(id: String): Flow<List<Category>> =
        combine(
            catalog.observeCategories(id, "LIVE"),
            catalog.observeCategories(id, "MOVIE"),
            catalog.observeCategories(id, "SERIES"),
        ) { live, movies, series -> (live + movies + series).map { it.toModel() } }

    /**
     * Any kind other than "SERIES" uses the movie categories. Hidden ids are always removed, and
     * adult categories are removed only while parental control is on.
     */
    fun observeVisibleVodCategories(kind: String): Flow<List<Category>> =
        combine(
            if (kind == "SERIES") seriesCategories else movieCategories,
            hiddenCategoryIds,
            settings.parentalEnabled,
        ) { categories, hidden, parentalOn ->
            categories.filter { it.id !in hidden && !(parentalOn && looksAdult(it.name, null)) }
        }

    /*
     * Builds the active playlist's catalog flows and writes per-category visibility and lock settings,
     * drawing on the Room database, the preferences DAO and the settings store. Every catalog flow
     * starts from the active playlist, so a new playlist emission cancels the old query and starts a
     * new one. Visibility writes first check that the category belongs to the playlist, using a single
     * snapshot of its categories. Hiding upserts a pref row. Showing deletes the row, unless it is
     * pinned, in which case only hidden is cleared. A bulk change keeps the previous state per
     * playlist in memory until restoreCategoryVisibility consumes it.
     */

    /** Returns false when the category is not part of the playlist or [canCommit] refuses the change. */
    suspend fun setCategoryVisible(
        playlistId: String,
        id: String,
        visible: Boolean,
        canCommit: suspend () -> Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // Reads only the first emission, and both the id and the playlistId must match.
        val category = observePlaylistCategories(playlistId).first().any {
            it.id == id && it.playlistId == playlistId
        }
        if (!category) return@withContext false
        val current = prefs.pref(id)
        // canCommit runs after the membership check and just before any write. When it returns
        // false, prefs stay untouched.
        if (!canCommit()) return@withContext false
        // Hiding always upserts. Showing a category that has no row writes nothing. A pinned row
        // keeps its row with hidden set to false, while an unpinned row is deleted.
        if (!visible) {
            prefs.upsertPref(CategoryAccess.visibility(current, id, true, System.currentTimeMillis()))
        } else if (current != null) {
            if (current.pinned) {
                prefs.upsertPref(current.copy(hidden = false, updatedAt = System.currentTimeMillis()))
            } else {
                prefs.deletePref(id)
            }
        }
        true
    }

    /**
     * Runs on the caller's dispatcher and leaves both the commit decision and the storage to
     * settings.
     */
    suspend fun setCategoryLocked(
        playlistId: String,
        id: String,
        locked: Boolean,
        canCommit: suspend () -> Boolean = { true }
    ): Boolean {
        val category = observePlaylistCategories(playlistId).first().any {
            it.id == id && it.playlistId == playlistId
        }
        if (!category) return false
        return settings.setCategoryLocked(id, locked, canCommit)
    }

    /**
     * Returns null when no bulk change has been recorded for the playlist, or after a matching
     * restore has removed the entry.
     */
    fun previousCategoryVisibility(playlistId: String): Map<String, Boolean>? =
        bulkVisibilityUndo[playlistId]

    /** Applies the change to all categories of [kind] in one transaction and keeps the previous state for undo. */
    suspend fun setCategoriesVisible(
        playlistId: String,
        kind: MediaKind,
        visible: Boolean
    ): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // The category snapshot is taken before the transaction opens, and only categories of the
        // given kind are changed.
        val categories = observePlaylistCategories(playlistId).first()
        val previous = db.withTransaction {
            val previous = mutableMapOf<String, Boolean>()
            val now = System.currentTimeMillis()
            categories
                .filter { it.kind == kind }
                .forEach { category ->
                    val current = prefs.pref(category.id)
                    // A missing row or a row that is not hidden counts as visible. For example, a
                    // has no row and b is hidden, so previous becomes {a=true, b=false}.
                    previous[category.id] = current == null || !current.hidden
                    if (visible) {
                        if (current != null) {
                            if (current.pinned) prefs.upsertPref(current.copy(hidden = false, updatedAt = now))
                            else prefs.deletePref(category.id)
                        }
                    } else {
                        prefs.upsertPref(CategoryAccess.visibility(current, category.id, true, now))
                    }
                }
            previous
        }
        // Stored only after the transaction returns, so a failed transaction leaves any earlier
        // undo entry in place.
        bulkVisibilityUndo[playlistId] = previous
        previous
    }

    suspend fun restoreCategoryVisibility(playlistId: String, visible: Map<String, Boolean>): Boolean =
        withContext(Dispatchers.IO) {
            // Ids that are no longer in the playlist are skipped rather than written.
            val valid = observePlaylistCategories(playlistId).first().mapTo(HashSet()) { it.id }
            db.withTransaction {
                val now = System.currentTimeMillis()
                visible.forEach { (id, restore) ->
                    if (id !in valid) return@forEach
                    val current = prefs.pref(id)
                    when {
                        restore -> if (current != null) {
                            if (current.pinned) prefs.upsertPref(current.copy(hidden = false, updatedAt = now))
                            else prefs.deletePref(id)
                        }
                        else -> prefs.upsertPref(CategoryAccess.visibility(current, id, true, now))
                    }
                }
            }
            // remove(key, value) clears the entry only when it still equals the map just restored.
            // The Boolean result is therefore true only in that case, and a newer bulk change's
            // undo entry survives.
            bulkVisibilityUndo.remove(playlistId, visible)
        }

    internal fun Flow<List<Channel>>.visibleChannels(keepOrder: Boolean = false): Flow<List<Channel>> = combine(
        this,
        hiddenCategoryIds,
        settings.parentalEnabled,
        liveCategories,
        activePlaylist
    ) { channels, hidden, parental, liveCategories, playlist ->
        val categoryOrder = liveCategories.mapIndexed { index, category -> category.id to index }.toMap()
        // Channels sort by their category's position in liveCategories, with ties broken by
        // tvgChno. For example, with categories [news, sport], news keys 0, sport keys 1, and an
        // unlisted category keys channels.size + 1. Favourites (keepOrder) stay in their own order.
        channels
            .filter { CategoryAccess.allowed(it.playlistId, it.categoryId, it.isAdult, playlist?.id, hidden, parental) }
            .let { if (keepOrder) it else it.sortedWith(compareBy<Channel>({ categoryOrder[it.categoryId] ?: channels.size + 1 }, { it.number })) }
    }

    internal fun Flow<List<VodItem>>.visibleVod(): Flow<List<VodItem>> = combine(
        this,
        hiddenCategoryIds,
        settings.parentalEnabled,
        combine(movieCategories, seriesCategories) { movies, series -> movies to series },
        activePlaylist
    ) { items, hidden, parental, vodCategories, playlist ->
        val (movieCategories, seriesCategories) = vodCategories
        // Movie categories take the first indices and series categories follow. Items in an
        // unlisted category fall back to items.size + 1, and ties sort by title.
        val categoryOrder = (movieCategories + seriesCategories)
            .mapIndexed { index, category -> category.id to index }.toMap()
        items
            .filter { CategoryAccess.allowed(it.playlistId, it.categoryId, false, playlist?.id, hidden, parental) }
            .sortedWith(compareBy<VodItem>({ categoryOrder[it.categoryId] ?: items.size + 1 }, { it.name }))
    }

    // ---- catalog ------------------------------------------------------------------------------

    fun observeHomeChannels(limit: Int = 24): Flow<List<Channel>> =
        activePlaylist.flatMapLatest { playlist ->
            if (playlist == null) return@flatMapLatest flowOf(emptyList())
            db.catalogDao().observeChannelsLimited(playlist.id, limit).map { rows -> rows.map { it.toModel() } }
        }.visibleChannels()

    /**
     * Emits the DAO rows as queried, with no visibility filtering or reordering.
     */
    fun observeHomeVod(kind: String, limit: Int = 24): Flow<List<VodItem>> =
        activePlaylist.flatMapLatest { playlist ->
            // With no playlist yet (Home's "add playlist" state) there is nothing to list.
            if (playlist == null) return@flatMapLatest flowOf(emptyList())
            db.catalogDao().observeVodLimited(playlist.id, kind, limit).map { rows -> rows.map { it.toModel() } }
        }

    /**
     * The limit is applied to each emitted list after the favourites flow produces it.
     */
    fun observeFavouriteChannels(limit: Int = 24): Flow<List<Channel>> =
        effectiveFavouriteChannels().map { it.take(limit) }

    fun observeLiveChannels(filter: String, limit: Int? = null): Flow<List<Channel>> {
        // "FAV" passes null, while "FAVCAT:42" passes "42". A null limit keeps the whole list.
        if (filter == "FAV" || filter.startsWith("FAVCAT:")) {
            return effectiveFavouriteChannels(filter.removePrefix("FAVCAT:").takeIf { filter.startsWith("FAVCAT:") })
                .map { channels -> limit?.let(channels::take) ?: channels }
        }
        // "ALL", "LIST:<id>" and category ids are resolved by emitLiveChannelsFor.
        return activePlaylist.transformLatest { p ->
            emitLiveChannelsFor(this@QRepository, p, filter, limit)
        }
    }

    /*
     * Builds reactive and one-shot views of the catalog for the active playlist, combining playlist,
     * catalog and category-preference storage with settings. Flows that depend on the active playlist
     * use flatMapLatest, so a playlist switch cancels the previous catalog query, and having no active
     * playlist yields empty lists. Suspend methods run on Dispatchers.IO and read each preference flow
     * once with first(). Hiding and unhiding write per-category preference rows, which
     * hiddenCategoryIds then re-emits to every observer.
     */

    // Categories that are hidden, or adult while parental control is on, are left out.
    internal fun observeVisibleAllChannels(playlistId: String, limit: Int): Flow<List<ChannelEntity>> =
        combine(hiddenCategoryIds, settings.parentalEnabled, liveCategories) { hidden, parentalEnabled, categories ->
            categories
                .filter { it.playlistId == playlistId }
                .filter { it.id in hidden || (parentalEnabled && looksAdult(it.name, null)) }
                .map { it.id }
        }.flatMapLatest { blocked -> catalog.observeVisibleChannelsLimited(playlistId, blocked, false, limit) }

    /**
     * kind, categoryId and limit go to VodFlatMapLatest unchanged; it resolves "FAV", "HISTORY"
     * and category ids.
     */
    fun observeVod(kind: String, categoryId: String?, limit: Int = 120): Flow<List<VodItem>> =
        activePlaylist.transformLatest { playlist ->
            VodFlatMapLatest(this@QRepository, categoryId, kind, limit)(this, playlist)
        }

    // A blank category means all channels.
    fun observeGuideChannels(categoryId: String?, limit: Int? = null): Flow<List<Channel>> =
        observeLiveChannels(if (categoryId.isNullOrBlank() || categoryId == "ALL") "ALL" else categoryId, limit)

    /**
     * Runs off the main thread; the window bounds and row cap go straight to the catalog query,
     * and each row is mapped to a Programme.
     */
    suspend fun guideWindowForChannels(
        channelIds: List<String>,
        startMs: Long,
        endMs: Long,
        limit: Int = 4000,
    ): List<Programme> = withContext(Dispatchers.IO) {
        guideWindowForChannels(channelIds, limit, startMs, endMs)
    }

    /**
     * Delegates to featuredLiveCategories with the same arguments.
     */
    suspend fun topLiveCategories(limit: Int = 6, skipAdult: Boolean = false): List<Category> =
        featuredLiveCategories(limit, skipAdult)

    suspend fun featuredLiveCategories(limit: Int = 6, skipAdult: Boolean = false): List<Category> = withContext(Dispatchers.IO) {
        // With no active playlist this returns an empty list before any preference is read.
        val playlist = playlists.active() ?: return@withContext emptyList()
        val hidden = hiddenCategoryIds.first()
        val pinned = prefs.observePinnedIds().first().toSet()
        // Asks for 12 zaps, drops those without a category, and keeps the first occurrence of each
        // id, so a category's rank is its first position in the returned zaps.
        val recentCategories = prefs.observeZaps(playlist.id, "LIVE", 12)
            .first()
            .mapNotNull { it.categoryId }
            .distinct()
        // Only 40 candidates are fetched, so a limit above 40 still returns at most 40. Example:
        // pinned {c}, recent [b, a], counts a=10, b=5, c=3, d=50 gives c, b, a, d, because
        // unzapped categories rank as Int.MAX_VALUE and are then ordered by channel count.
        catalog.topLiveCategories(playlist.id, "LIVE", 40)
            .filter { it.id !in hidden }
            .filterNot { skipAdult && looksAdult(it.name, null) }
            // Pinned categories come first, the rest follow in order of recent zaps.
            .let { categories -> categories.filter { it.id in pinned } + categories.filterNot { it.id in pinned }.sortedWith(
                compareBy<CategoryStat> { recentCategories.indexOf(it.id).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                    .thenByDescending { it.itemCount }
            ) }
            .distinctBy { it.id }
            .take(limit)
            .map { Category(it.id, it.playlistId ?: playlist.id, it.remoteId.orEmpty(), it.name, MediaKind.LIVE, it.sortOrder ?: 0) }
    }

    /**
     * Returns the current hidden-id set once rather than observing it.
     */
    private suspend fun prefsHiddenSnapshot(): Set<String> = hiddenCategoryIds.first()

    /**
     * Returns the current pinned ids once as a set.
     */
    private suspend fun prefsPinnedSnapshot(): Set<String> = prefs.observePinnedIds().first().toSet()

    suspend fun hideCategory(id: String): Unit = withContext(Dispatchers.IO) {
        // The existing row, which may be null, is passed to CategoryAccess.visibility together
        // with the hide flag and the current time, and the result is what gets stored.
        val current = prefs.pref(id)
        val next = CategoryAccess.visibility(
            current,
            id,
            true,
            System.currentTimeMillis(),
        )
        prefs.upsertPref(next)
    }

    suspend fun unhideCategory(id: String): Unit = withContext(Dispatchers.IO) {
        // Nothing to undo when the category has no preference row.
        val current = prefs.pref(id) ?: return@withContext
        // A pinned row is kept so that the pin survives. Only hidden is cleared, and updatedAt is
        // refreshed.
        if (current.pinned) {
            prefs.upsertPref(current.copy(hidden = false, updatedAt = System.currentTimeMillis()))
        } else {
            // Unpinned rows are deleted outright rather than stored with hidden set to false.
            prefs.deletePref(id)
        }
    }

    /*
     * Wraps the playlist, catalog and prefs DAOs and the settings behind suspend functions that each
     * switch to Dispatchers.IO, so callers may invoke them from the main thread. Pin state lives in
     * per-category pref rows. Live and VOD plays share one zap history, told apart by mediaType, and
     * every insert is followed by a trim. The VOD category lookups read only the active playlist, so
     * they return null until one is active.
     */


    /** Pin/unpin a category. */
    suspend fun pinCategory(id: String, pin: Boolean): Unit = withContext(Dispatchers.IO) {
        val cur = prefs.pref(id)
        if (!pin) {
            // Unpinning a category that has no row does nothing.
            if (cur == null) return@withContext
            // A hidden category keeps its pref row; otherwise the row is no longer needed.
            if (cur.hidden) prefs.upsertPref(cur.copy(pinned = false, updatedAt = System.currentTimeMillis()))
            else prefs.deletePref(id)
        } else {
            // An existing row keeps its other fields and only changes pinned and updatedAt. A
            // missing row is created with the current time.
            val next = cur?.copy(pinned = true, updatedAt = System.currentTimeMillis())
                ?: CategoryPrefEntity(id, false, true, System.currentTimeMillis())
            prefs.upsertPref(next)
        }
    }

    suspend fun recordZap(ch: Channel): Result<Unit> = withContext(Dispatchers.IO) {
        prefs.upsertZap(
            ZapEntity(
                itemId = ch.id,
                playlistId = ch.playlistId,
                categoryId = ch.categoryId,
                kind = "LIVE",
                name = ch.name,
                logo = ch.logo,
                streamUrl = ch.streamUrl,
                watchedAt = System.currentTimeMillis(),
            )
        )
        // Trimming runs after the upsert, so the new zap already exists when the history is
        // pruned.
        prefs.trimZaps()
        // Only a failure in settings becomes a failed Result. An exception from the DAO calls
        // above propagates to the caller. A null categoryId is stored as an empty string.
        runCatching { settings.rememberLivePosition(ch.playlistId, ch.categoryId.orEmpty(), ch.id) }
    }

    /**
     * Records the played VOD in the same recent history that zaps use. The live
     * position is left untouched.
     */
    suspend fun recordVodPlay(item: VodItem) = withContext(Dispatchers.IO) {
        // mediaType is the enum name of the kind, which is the string that lastVodCategory filters
        // on.
        prefs.upsertZap(
            ZapEntity(
                itemId = item.id,
                playlistId = item.playlistId,
                categoryId = item.categoryId,
                kind = item.kind.name,
                name = item.name,
                logo = item.poster,
                streamUrl = item.streamUrl,
                watchedAt = System.currentTimeMillis(),
            )
        )
        prefs.trimZaps()
    }

    /**
     * Category of the most recently played item of the given kind in the active
     * playlist. Null if there is no active playlist or nothing with a category was played.
     */
    suspend fun lastVodCategory(kind: String): String? = withContext(Dispatchers.IO) {
        val activeId = playlists.active()?.id ?: return@withContext null
        // first() takes a single snapshot of the flow, and only the newest 8 zaps are scanned. If
        // all 8 lack a category, the result is null even when older zaps have one.
        prefs.observeZaps(activeId, kind, limit = 8).first()
            .firstOrNull { !it.categoryId.isNullOrBlank() }
            ?.categoryId
    }

    /**
     * Category with the most content of the given kind in the active playlist, skipping
     * hidden categories. Null if there is no active playlist or no such category.
     */
    suspend fun topVodCategory(kind: String): Category? = withContext(Dispatchers.IO) {
        val active = playlists.active() ?: return@withContext null
        val hidden = prefsHiddenSnapshot()   // hidden is invisible: it doesn't win the default
        // Only 8 candidates are fetched. If all 8 are hidden, the result is null even when a
        // lower-ranked visible category exists.
        val top = catalog.topVodCategories(active.id, kind, limit = 8).firstOrNull { it.id !in hidden }
        // MediaKind.valueOf throws IllegalArgumentException when kind is not exactly a MediaKind
        // name.
        top?.let { t ->
            Category(t.id, t.playlistId ?: active.id, t.remoteId.orEmpty(), t.name, MediaKind.valueOf(kind), t.sortOrder ?: 0)
        }
    }

    /*
     * Runs repository work on the IO dispatcher over DAOs for playlists, catalog, EPG and library,
     * plus the settings store. Channel lookups are limited to the playlist that is currently active.
     * Demo seeding builds a fixed pack and either refreshes or inserts the "demo" playlist, then
     * activates it and sets the seeding and onboarding flags. Adding an Xtream source fills its
     * content through the remote client first, then saves the playlist row inactive and activates it
     * only afterwards, so a failed fill never becomes the active source.
     */
    /**
     * Data layer over the playlist, catalog, EPG and library DAOs plus the
     * settings store. Queries and mutations run on the IO dispatcher.
     */

    /** Up to [limit] channels of a category in the active playlist; empty when none is active. */
    suspend fun channelsInCategory(categoryId: String, limit: Int): List<Channel> =
        withContext(Dispatchers.IO) {
            // When no playlist is active, the catalog is never queried and the result is an empty
            // list.
            val pl = playlists.active() ?: return@withContext emptyList()
            // Rows are limited to the active playlist's id and converted to the Channel model, and
            // limit is passed through unchanged.
            catalog.channelsInCategory(pl.id, categoryId, limit).map { it.toModel() }
        }

        /* --- demo seeding ---------------------------------------------------------
     * Refreshes the demo source if it already exists, otherwise inserts it,
     * then activates it and marks demo seeding and onboarding as done. */

        suspend fun seedDemo() = withContext(Dispatchers.IO) {
            val pack = DemoCatalog.build()
            // The demo playlist always uses the fixed id "demo", so repeat calls find the same row
            // and take the refresh branch.
            val existing = playlists.byId("demo")
            if (existing != null) {
                // VOD, episodes and EPG are cleared before the new pack is upserted, so entries
                // dropped from the pack do not survive a refresh.
                catalog.replaceLive(existing.id, pack.categories, pack.channels)
                catalog.clearVod(existing.id)
                catalog.clearEpisodes(existing.id)
                catalog.upsertVod(pack.vod)
                catalog.upsertEpisodes(pack.seriesEpisodes)
                epg.clear(existing.id); epg.upsert(pack.epg)
                // Copying the existing row keeps its id and active flag, and only the name and
                // update time change.
                playlists.upsert(existing.copy(name = pack.playlist.name, lastRefreshedAt = System.currentTimeMillis()))
            } else {
                // Seed the demo row as inactive; it is activated below.
                playlists.upsert(pack.playlist.copy(isActive = false))
                catalog.upsertCategories(pack.categories)
                catalog.upsertChannels(pack.channels)
                catalog.upsertVod(pack.vod)
                catalog.upsertEpisodes(pack.seriesEpisodes)
                epg.upsert(pack.epg)
            }
            // Demo watch progress on the first movie.
            val oppy = pack.vod.first { it.kind == "MOVIE" }
            // first throws if the pack holds no MOVIE. The seeded position of 480,000 of 600,000
            // ms leaves that movie eight minutes into ten, which is 80% watched.
            library.upsertProgress(
                ProgressEntity(
                    id = oppy.id, kind = "MOVIE", positionMs = 480_000, durationMs = 600_000,
                    updatedAt = System.currentTimeMillis(),
                    title = oppy.name, artwork = oppy.poster, streamUrl = oppy.streamUrl,
                )
            )
            // Activation runs only after all demo data is written, in both branches.
            activate("demo")
            settings.markDemoSeeded()
            settings.markOnboardingComplete()
        }

    /** Add an Xtream source; returns the playlist id. */
    suspend fun addXtream(name: String, server: String, username: String, password: String, userAgent: String, makeActive: Boolean = true): String =
        withContext(Dispatchers.IO) {
            // The id comes only from server and username, so the same pair always gives the same
            // id. A hash of -1 prints as "ffffffff" with either formatting, which gives
            // "xt_ffffffff_ffffffff".
            val id = "xt_" + Integer.toHexString(server.hashCode()) + "_" + (username.hashCode()).toUInt().toString(16)
            val headers = """{"User-Agent":"$userAgent","Accept":"*/*"}"""
            // The source's row, saved inactive so that it becomes active only through activate when
            // makeActive is true. When makeActive is false, the source stays inactive.
            val row = PlaylistEntity(
                id = id, name = name, type = PlaylistType.XTREAM.name,
                server = server, username = username, password = password, m3uUrl = null, userAgent = userAgent,
                epgUrl = null, lastRefreshedAt = System.currentTimeMillis(),
                isActive = false,
            )
            // Content is filled under the new id before the row can become active; refreshXtream
            // stores the row with the catalogue.
            try {
                refreshXtream(row, ingestEpgNow = false, requireCompleteCatalog = true, replaceSource = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without a complete catalogue the source is saved inactive as a
                // fallback and the add fails.
                playlists.upsert(row)
                throw IllegalStateException(e.message, e)
            }
            if (makeActive) activate(id)
            id
        }

    /*
     * Adds M3U playlists, activates a playlist and applies manual server updates, running all DAO work
     * on the IO dispatcher. addM3u stores a new playlist row, refreshes its catalog and checks the
     * channel preview, deleting the row if any step fails. Activation runs under the injected
     * personal-library mutex and calls recoverMyListRestoreLocked first. Manual server changes run
     * under a per-playlist catalog lock and refresh the catalog only when the update was applied.
     */


    suspend fun addM3u(
        name: String,
        url: String,
        userAgent: String?,
        epgUrl: String?,
        makeActive: Boolean,
    ): String = withContext(Dispatchers.IO) {
        // A random UUID string is the new playlist's id and is the value the function returns.
        val id = UUID.randomUUID().toString()
        // A blank name becomes "M3U", the URL is trimmed, and a blank user agent or EPG URL is
        // stored as null; the last two fields are passed by position as false and 0L.
        playlists.upsert(
            PlaylistEntity(
                id = id,
                name = name.ifBlank { "M3U" },
                type = "M3U",
                server = null,
                username = null,
                password = null,
                m3uUrl = url.trim(),
                userAgent = userAgent?.takeIf { it.isNotBlank() },
                epgUrl = epgUrl?.takeIf { it.isNotBlank() },
                false,
                0L,
            ),
        )
        try {
            // getOrThrow turns a failed refresh Result into an exception, so the catch block below
            // handles it.
            refreshCatalog(
                id,
                awaitEpg = ConnectGate.awaitEpgBeforeHome(),
            ).getOrThrow()
            // At most 8 channels are read, so mayOpenHome only ever judges a count from 0 to 8.
            val preview = catalog.channelsLimited(id, 8)
            if (!ConnectGate.mayOpenHome(preview.size)) {
                error("Playlist loaded but no live channels")
            }
        } catch (e: Exception) {
            // A playlist that failed to load is removed again before the error propagates.
            deletePlaylist(id)
            // The original exception is rethrown after the row is deleted, so the caller sees the
            // real cause.
            throw e
        }
        // Activation and the onboarding flag are reached only after a successful load; with
        // makeActive false the playlist is saved but stays inactive.
        if (makeActive) activate(id)
        settings.markOnboardingComplete()
        id
    }

    suspend fun activate(id: String) {
        withContext(Dispatchers.IO) {
            // The body holds the mutex, so recoverMyListRestoreLocked runs under it, and an
            // unknown id throws from requireNotNull before playlists.activate runs.
            personalLibraryMutex.withLock {
                recoverMyListRestoreLocked()
                requireNotNull(playlists.byId(id)) { "Playlist not found" }
                playlists.activate(id)
            }
        }
    }

    suspend fun playlistForEdit(id: String): PlaylistEntity? =
        withContext(Dispatchers.IO) { playlists.byId(id) }

    suspend fun changeManualServer(
        id: String,
        label: String = "",
        base: String = "",
        action: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // The add, remove and prefer actions run inside the playlist lock.
        catalogMutationLocks.withPlaylist(id) {
            ChangeManualServerLambda(this@QRepository, id, base, action, label).invoke()
        }
    }

    /*
     * Coordinates playlist saves, deletes and refreshes behind coroutine locks. Saves and deletes run
     * on the IO dispatcher under the personal-library mutex: they call recoverMyListRestoreLocked
     * first, then take the per-playlist lock from catalogMutationLocks, so locks are always taken
     * library first, playlist second. A manual refresh updates the catalog and then the EPG, and only
     * one can run at a time.
     */


    suspend fun savePlaylist(entity: PlaylistEntity) = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            // Runs while the library mutex is held, so no other save or delete can run between
            // this step and the mutation.
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(entity.id) { SavePlaylistStep(this@QRepository, entity)() }
        }
    }

    suspend fun deletePlaylist(id: String): Unit = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(id) { deletePlaylistData(id) }
        }
    }

    /** Refresh the active playlist's catalog, then its EPG. A catalog failure takes precedence over the EPG result. */
    suspend fun refreshAll(): Result<Unit> {
        // A caller that arrives while a refresh is running gets success at once, not the result of
        // the running refresh.
        if (!manualRefreshMutex.tryLock()) return Result.success(Unit)
        return try {
            val active = withContext(Dispatchers.IO) { playlists.active() }
                ?: return Result.failure(IllegalStateException("No playlist"))
            // The EPG revision is read before the catalog refresh and then passed to refreshEpg.
            val watermark = completedEpg.revision()
            // EPG scheduling is turned off here because the next line refreshes the EPG directly.
            val catalog = refresh(active.id, scheduleEpg = false)
            val epg = refreshEpg(active.id, requestedRevision = watermark)
            // A failed catalog with a successful EPG returns the catalog failure. A successful
            // catalog returns the EPG result, whether that is success or failure.
            if (catalog.isFailure) catalog else epg
        } finally {
            // Runs on exceptions and on the early "No playlist" return, so the mutex is always
            // released.
            manualRefreshMutex.unlock()
        }
    }

    /**
     * Takes no lock itself, so these calls are not serialized by manualRefreshMutex.
     */
    suspend fun refresh(
        playlistId: String? = null,
        awaitEpg: Boolean = false,
        quiet: Boolean = false,
        scheduleEpg: Boolean = true,
    ): Result<Unit> = refreshCatalog(playlistId, awaitEpg, quiet, scheduleEpg)

    /*
     * Refreshes a playlist's catalog and schedules its guide (EPG) ingest, handing the work to helpers
     * for the actual loading. A catalog refresh takes the shared personal-library mutex first and then
     * the per-playlist lock from CatalogMutationLocks, in that order. The shared HTTP client sets
     * 20-second connect and 60-second read timeouts and follows redirects.
     */



    /**
     * True when the playlist's guide is due for ingest, judged from its last refresh
     * time and the configured refresh interval.
     */
    private suspend fun epgRefreshNeeded(playlistId: String): Boolean =
        EpgFreshness.shouldIngest(
            settings.lastEpgRefreshAt(playlistId),
            settings.epgRefreshHours(),
            24,
            System.currentTimeMillis(),
        )

    /**
     * Runs on the IO dispatcher and passes every flag through unchanged to refreshCatalogBlock, so a
     * default call refreshes the active playlist and schedules its EPG without waiting for it.
     */
    private suspend fun refreshCatalog(
        id: String? = null,
        awaitEpg: Boolean = false,
        quiet: Boolean = false,
        scheduleEpg: Boolean = true,
        requireCompleteCatalog: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // A kotlinx Mutex is not reentrant, so nothing called inside this block may take
        // personalLibraryMutex again.
        personalLibraryMutex.withLock {
            // Runs under the mutex before any playlist is chosen, so it happens even when the
            // refresh then fails for lack of a playlist.
            recoverMyListRestoreLocked()
            // Falls back to the active playlist; with none, the refresh fails without throwing.
            (id ?: playlists.active()?.id
                ?: return@withLock Result.failure(IllegalStateException("No playlist"))).let { playlistId ->
                catalogMutationLocks.withPlaylist(playlistId) {
                    // Called only with both locks held, so refreshes of the same playlist never
                    // overlap.
                    refreshCatalogBlock(
                        playlistId = playlistId,
                        quiet = quiet,
                        requireCompleteCatalog = requireCompleteCatalog,
                        scheduleEpg = scheduleEpg,
                        awaitEpg = awaitEpg,
                    )
                }
            }
        }
    }

    /** Schedules an EPG ingest for the active playlist, only if one is due. */
    fun scheduleEpgIngestForActive() {
        // Fire-and-forget: returns at once, and does nothing when no playlist is active.
        ingestScope.launch {
            playlists.active()?.id?.let { scheduleEpgIngest(it, announce = false, onlyIfDue = true) }
        }
    }

    /**
     * Yields 0L when no playlist is active.
     */
    suspend fun lastEpgRefreshAtForActive(): Long = withContext(Dispatchers.IO) {
        playlists.active()?.id?.let { settings.lastEpgRefreshAt(it) } ?: 0L
    }

    /*
     * Wraps the playlist, catalog and preference DAOs with coroutine entry points that act on the
     * active playlist, running reads on the IO dispatcher and EPG work on the injected ingest scope.
     * EPG refreshes go through a per-playlist ingest queue, and each queued job carries the
     * completed-import revision read when it was scheduled. progressMutex serializes continue-watching
     * clears with other holders of that lock.
     */


    /**
     * Quiet reconcile for the active playlist: fetches only if its revision is due.
     */
    fun ensureEpgFreshForActive() {
        ingestScope.launch {
            // Nothing happens when no playlist is active.
            val pid = playlists.active()?.id ?: return@launch
            val needQuiet = epgRefreshNeeded(pid)
            delay(EpgFreshness.quietIngestDelayMs(needQuiet))
            if (!needQuiet) return@launch
            // After the delay the active playlist is read again, and the ingest is dropped if it
            // changed, so switching playlists during the wait doesn't refresh the old one.
            val still = playlists.active() ?: return@launch
            if (still.id != pid) return@launch
            scheduleEpgIngest(playlistId = pid, announce = false, onlyIfDue = true)
        }
    }

    suspend fun clearLiveZaps(): Unit = withContext(Dispatchers.IO) {
        val id = playlists.active()?.id ?: return@withContext
        prefs.clearZaps(id, "LIVE")
    }

    suspend fun clearContinueWatching(): Unit = withContext(Dispatchers.IO) {
        // Captured before entering NonCancellable, whose context no longer reflects the caller's
        // cancellation, so the work can still see it.
        val callerContext = currentCoroutineContext()
        progressMutex.withLock {
            // Cancellation is checked once the lock is held; the clear itself is not cancellable.
            callerContext.ensureActive()
            withContext(NonCancellable) {
                clearContinueWatchingBlock(callerContext)
            }
        }
    }

    suspend fun lastCatalogRefreshAt(): Long = withContext(Dispatchers.IO) {
        // Yields 0 when no playlist is active.
        playlists.active()?.lastRefreshedAt ?: 0L
    }

    suspend fun liveChannelCount(): Int = withContext(Dispatchers.IO) {
        val pid = playlists.active()?.id ?: return@withContext 0
        // With a limit of 1 the result is only 0 or 1.
        catalog.channelsLimited(pid, 1).size
    }

    fun scheduleEpgIngest(playlistId: String, announce: Boolean = false, onlyIfDue: Boolean = false) {
        // Read at scheduling time rather than when the job runs, so refreshEpg receives the
        // revision as of the request.
        val requestedRevision = completedEpg.revision()
        ingestQueue.schedule(playlistId) {
            // Each queued refresh waits 2 s, then loads a 24-hour window; quiet is the inverse of
            // announce.
            delay(2000L)
            refreshEpg(
                id = playlistId,
                windowHours = 24,
                quiet = !announce,
                onlyIfDue = onlyIfDue,
                requestedRevision = requestedRevision
            )
        }
    }

    /*
     * Refreshes the program guide for a playlist and builds the shared HTTP client used for network
     * loads. Each refresh resolves a playlist, skips work that is not due or already done for the same
     * source and window, then loads guide data from the playlist's guide URL or from the demo catalog.
     * Refreshes run one at a time under a mutex. Every attempt that reaches the load step bumps a
     * revision counter, whether it succeeds, fails or is cancelled. A non-quiet refresh also opens an
     * update notice, which is closed and followed up once the attempt ends.
     */

    suspend fun refreshEpg(
            id: String?,
            windowHours: Int? = null,
            quiet: Boolean = false,
            onlyIfDue: Boolean = false,
            requestedRevision: Long = completedEpg.revision()
    ): Result<Unit> =
            withContext(Dispatchers.IO) {
                epgMutex.withLock {
                    // If the id is null or matches no playlist, this falls back to the active
                    // playlist, and it fails only when that is also missing.
                    val active = id?.let { playlists.byId(it) } ?: playlists.active() ?: return@withContext Result.failure(IllegalStateException("No playlist"))
                    // Early returns here and below happen before quietLoad or the notice are
                    // touched, so the finally block has nothing to undo.
                    if (onlyIfDue && !epgRefreshNeeded(active.id)) return@withContext Result.success(Unit)

                    // Clamps the window to 12 to 168 hours: a request for 6 becomes 12, and one
                    // for 200 becomes 168.
                    val hours = (windowHours ?: settings.epgWindowHours()).coerceIn(12, 24 * 7)
                    val playlistSourceKey = PlaylistSourceKey.of(active)
                    if (completedEpg.satisfies(playlistSourceKey, hours, requestedRevision)) return@withContext Result.success(Unit)
                    val prevQuiet = quietLoad
                    // A quiet refresh raises the flag for its whole duration; the previous value
                    // is restored afterwards.
                    quietLoad = quiet || prevQuiet
                    // Only a non-quiet refresh opens an update notice.
                    val noticeId =
                            if (!quiet) {
                                epgUpdates.begin()
                            } else {
                                null
                            }
                    activeEpgNotice = noticeId
                    // Stays false unless the load and revision bump both finish, and is passed to
                    // finish() so the notice reports the outcome.
                    var completed = false
                    try {
                        val epgUrl = active.epgUrl
                        if (!epgUrl.isNullOrBlank()) {
                            ingestXmltv(active, epgUrl, hours)
                        } else if (active.type == "DEMO") {
                            // Clears the old guide before inserting the demo entries, so no
                            // earlier rows remain.
                            epg.clear(active.id)
                            epg.upsert(tv.q.player.demo.DemoCatalog.build().epg)
                        }

                        _epgRevision.value = _epgRevision.value + 1L
                        completed = true
                        completedEpg.completed(playlistSourceKey, hours)
                        Result.success(Unit)
                    } catch (cancelled: kotlinx.coroutines.CancellationException) {
                        _epgRevision.value = _epgRevision.value + 1L
                        throw cancelled
                    } catch (e: Throwable) {
                        // Catches Error too; the previous guide stays in place and the revision
                        // bump lets the UI reload it.
                        _epgRevision.value = _epgRevision.value + 1L
                        Log.w(
                                "QRepo",
                                "refreshEpg failed (${e.javaClass.simpleName}). Previous guide retained",
                        )
                        // Logs only the first eight stack frames, joined as Class.method:line > ….
                        Log.w(
                                "QRepo",
                                "refreshEpg site " +
                                        e.stackTrace.take(8).joinToString(" > ") {
                                            "${it.className}.${it.methodName}:${it.lineNumber}"
                                        },
                        )
                        // Generic message; the log above keeps the technical detail.
                        Result.failure(Exception("Guide update failed; previous guide retained"))
                    } finally {
                        quietLoad = prevQuiet
                        activeEpgNotice = null
                        noticeId?.let { notice ->
                            epgUpdates.finish(notice, completed)
                            // Runs in ingestScope so the follow-up happens outside the mutex and
                            // is not tied to the caller's coroutine.
                            ingestScope.launch { clearEpgUpdateAfterDelay(notice) }
                        }
                    }
                }
            }

    /*
     * Refreshes one Xtream playlist: it authenticates, fetches the live, movie and series category and
     * item lists at the same time, turns them into local entities whose ids start with the playlist
     * id, and stores them. When replaceSource is true, the whole source catalogue is replaced in one
     * call. Otherwise, live channels are replaced only when LiveMerge permits it, movies and series
     * are merged by the kinds judged trustworthy, and the TV guide may be refreshed afterwards.
     * Completeness flags from the item-list fetches decide whether the call throws. Both paths return
     * the expiry time and connection limit parsed from the auth reply.
     */



    // Refreshes an Xtream playlist and returns its expiry time and connection limit.
    internal suspend fun refreshXtream(
        p: PlaylistEntity,
        ingestEpgNow: Boolean,
        requireCompleteCatalog: Boolean = false,
        replaceSource: Boolean = true
    ): Pair<Long, Int> {
        // Each missing credential throws IllegalStateException through error() before any network
        // call is made.
        val server = p.server ?: error("Missing server")
        val u = p.username ?: error("Missing user")
        val w = p.password ?: error("Missing password")
        // The playlist is passed as candidate only when replaceSource is true, because takeIf
        // yields null otherwise.
        val api = xtreamApi(
            server,
            p.userAgent,
            playlistId = p.id,
            candidate = p.takeIf { replaceSource }
        )
        // A failed auth call is tolerated: getOrNull gives null, so expiry and line limit are
        // parsed from null values.
        val auth = CatalogueFetch.fetch { api.auth(u, w) }.getOrNull()
        val expiresAt = PlaylistExpiry.parseXtreamExpDate(auth?.user_info?.exp_date)
        val lineLimit = LineBudget.parseMaxConnections(auth?.user_info?.max_connections)
        // Empty defaults mean a failed fetch leaves its list empty rather than stopping the
        // refresh.
        var liveCats = emptyList<XtreamCategory>()
        var liveStreams = emptyList<XtreamLiveStream>()
        var vodCats = emptyList<XtreamCategory>()
        var vodStreams = emptyList<XtreamVodStream>()
        var seriesCats = emptyList<XtreamCategory>()
        var seriesList = emptyList<XtreamSeries>()

        // Each flag is cleared only by its item-list fetch, so a failed category fetch still
        // counts as complete.
        var vodComplete = true
        var seriesComplete = true
        var liveComplete = true
        // coroutineScope returns only after all three launched jobs finish, so the lists are read
        // after every write. Each job writes its own variables.
        coroutineScope {
            launch {
                liveCats = CatalogueFetch.fetch { api.liveCategories(u, w) }.getOrDefault(emptyList())
                val streams = CatalogueFetch.fetch { api.liveStreams(u, w) }
                liveStreams = streams.getOrDefault(emptyList())
                liveComplete = streams.isSuccess
            }
            launch {
                vodCats = CatalogueFetch.fetch { api.vodCategories(u, w) }.getOrDefault(emptyList())
                val streams = CatalogueFetch.fetch { api.vodStreams(u, w) }
                vodStreams = streams.getOrDefault(emptyList())
                vodComplete = streams.isSuccess
            }
            launch {
                seriesCats = CatalogueFetch.fetch { api.seriesCategories(u, w) }.getOrDefault(emptyList())
                val series = CatalogueFetch.fetch { api.series(u, w) }
                seriesList = series.getOrDefault(emptyList())
                seriesComplete = series.isSuccess
            }
        }

        val catalogueComplete = liveComplete && vodComplete && seriesComplete
        // With requireCompleteCatalog, any failed item list throws here, before anything is
        // written.
        if (requireCompleteCatalog && !catalogueComplete) {
            throw IllegalStateException("Initial catalogue incomplete; try again")
        }
        // A category id joins the playlist id, a kind letter and the provider id: for playlist
        // "7", live category "12" becomes "7-L-12". Entries with a null id are skipped, but the
        // position i still counts them.
        val cats = mutableListOf<CategoryEntity>().apply {
            liveCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-L-$id", p.id, id, c.category_name ?: "Live", "LIVE", i))
            }
            vodCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-M-$id", p.id, id, c.category_name ?: "Movies", "MOVIE", i))
            }
            seriesCats.forEachIndexed { i, c ->
                val id = c.category_id ?: return@forEachIndexed
                add(CategoryEntity("${p.id}-S-$id", p.id, id, c.category_name ?: "Series", "SERIES", i))
            }
        }
        // Keyed by the raw provider category id, which may be null, so channels can look up their
        // group name.
        val liveCatNames = liveCats.associate { it.category_id to it.category_name }
        // Streams without a stream_id map to null and are removed by filterNotNull. sortHint falls
        // back to the 1-based list index when num is missing.
        val channels = liveStreams.mapIndexed { i, s ->
            val id = s.stream_id ?: return@mapIndexed null
            val sid = id.toString()
            // A non-blank direct_source takes precedence over the generated HLS URL.
            val stream =
                s.direct_source?.takeIf { it.isNotBlank() }
                    ?: XtreamUrls.liveHls(server, u, w, sid)

            ChannelEntity(
                id = "${p.id}-ch-$sid",
                playlistId = p.id,
                remoteId = sid,
                name = s.name ?: "Channel $sid",
                logo = s.stream_icon,
                groupTitle = liveCatNames[s.category_id],
                categoryId = s.category_id?.let { "${p.id}-L-$it" },
                streamUrl = stream,
                tvgId = s.epg_channel_id,
                catchupType = if (s.tv_archive == 1) "xc" else null,
                catchupDays = s.tv_archive_duration ?: 0,
                catchupSource = null,
                tvArchiveDuration = s.tv_archive_duration ?: 0,
                tvArchive = s.tv_archive == 1,
                isAdult = s.is_adult == 1 ||
                    looksAdult(s.name, null),
                number = s.num ?: (i + 1)
            )
        }.filterNotNull()
        if (requireCompleteCatalog && channels.isEmpty()) {
            error("Playlist loaded but no live channels")
        }
        // Movies and series share one list and are told apart by kind.
        val vods = mutableListOf<VodEntity>()
        vodStreams.forEachIndexed { i, s ->
            val id = s.stream_id ?: return@forEachIndexed
            val sid = id.toString()
            // The default extension "mp4" feeds both the movie URL and containerExt.
            val ext = s.container_extension ?: "mp4"
            vods.add(
                VodEntity(
                    id = "${p.id}-vod-$sid",
                    playlistId = p.id,
                    remoteId = sid,
                    name = s.name ?: "Movie",
                    poster = VodArtwork.pick(s.stream_icon, s.cover, s.movie_image, s.backdrop_path?.firstOrNull()),
                    backdrop = s.backdrop_path?.firstOrNull(),
                    plot = s.plot?.takeIf { it.isNotBlank() } ?: s.description,
                    year = s.releasedate,
                    rating = s.rating,
                    duration = s.duration,
                    genre = s.genre,
                    categoryId = s.category_id?.let { "${p.id}-M-$it" },
                    streamUrl = XtreamUrls.movie(server, u, w, sid, ext),
                    extension = ext,
                    kind = "MOVIE",
                    youtubeTrailer = s.youtube_trailer,
                    sortOrder = i,
                    addedAt = VodDates.addedSeconds(s.added)
                )
            )
        }
        // Series get an empty url and no addedAt.
        seriesList.forEachIndexed { i, s ->
            val id = s.series_id ?: return@forEachIndexed
            val sid = id.toString()
            vods.add(
                VodEntity(
                    id = "${p.id}-ser-$sid",
                    playlistId = p.id,
                    remoteId = sid,
                    name = s.name ?: "Series",
                    poster = VodArtwork.pick(s.cover, s.backdrop_path?.firstOrNull()),
                    backdrop = s.backdrop_path?.firstOrNull(),
                    plot = s.plot,
                    year = s.releaseDate,
                    rating = s.rating,
                    duration = null,
                    genre = s.genre,
                    categoryId = s.category_id?.let { "${p.id}-S-$it" },
                    streamUrl = "",
                    extension = null,
                    kind = "SERIES",
                    youtubeTrailer = s.youtube_trailer,
                    sortOrder = i
                )
            )
        }
        // Full-replace path: it stores a copy stamped with the refresh time, expiry and limit,
        // then returns at once, skipping the guide refresh and the completeness check below.
        if (replaceSource) {
            replaceSourceCatalog(
                p.copy(
                    lastRefreshedAt = System.currentTimeMillis(),
                    expiresAtMs = expiresAt,
                    maxConnections = lineLimit
                ),
                cats,
                channels,
                vods
            )
            return expiresAt to lineLimit
        }
        // Asking for at most one row only shows whether any channels are already stored, giving 0
        // or 1.
        val existingChannels = catalog.channelsLimited(p.id, 1).size
        if (!LiveMerge.shouldReplace(liveComplete, channels.size, existingChannels)) {
            // Live rows are kept when LiveMerge.shouldReplace declines, for example when the fetch
            // was incomplete.
            Log.w(TAG, "skip live replace trusted=$liveComplete incoming=${channels.size}")
        } else {
            catalog.replaceLive(p.id, cats, channels)
            // The stored count is read back after replaceLive so the log can compare it with the
            // incoming count.
            val saved = catalog.channelTvgPairs(p.id).size
            Log.i(TAG, "live catalogue incoming=${channels.size} stored=$saved")
            setProgress("Saving live channels…", live = channels.size)
        }
        setProgress("Loading movies and series…", movies = vodStreams.size, series = seriesList.size)
        // A kind is trusted only when its fetch completed and it has incoming entries.
        val trustedVodKinds = buildSet {
            if (vodComplete && vods.any { it.kind == "MOVIE" }) add("MOVIE")
            if (seriesComplete && vods.any { it.kind == "SERIES" }) add("SERIES")
        }
        // Receives every movie and series together with the set of kinds that passed the trust
        // test.
        mergeVod(p.id, vods, trustedVodKinds)
        setProgress("Movies and series saved…", movies = vodStreams.size, series = seriesList.size)
        // The guide is refreshed only on request and only on the incremental path.
        if (ingestEpgNow) {
            setProgress("Loading TV guide…")
            refreshEpg(p.id)
        }
        // The result is false when any item fetch failed, when live came back empty while channels
        // existed, or when a kind came back empty while the store still holds that kind. For
        // example, a successful series fetch with zero items while 40 series are stored gives
        // false.
        val catalogueSaved =
            catalogueComplete &&
                    !(channels.isEmpty() && existingChannels != 0) &&
                    (vods.any { it.kind == "MOVIE" } || catalog.vod(p.id, "MOVIE").isEmpty()) &&
                    (vods.any { it.kind == "SERIES" } || catalog.vod(p.id, "SERIES").isEmpty())
        if (!catalogueSaved) {
            // Raised after the merges above have already run.
            error("Catalogue update incomplete; previous entries retained")
        }
        // Same pair as the replace path: expiry time first, connection limit second.
        return expiresAt to lineLimit
    }

    /*
     * Keeps a playlist's stored catalog in step with freshly fetched data through Room. A full
     * replacement runs in one transaction under a mutex. VOD merging loads the stored movie and series
     * rows and combines each incoming entry's fields with them through VodMerge.keepText and
     * VodDates.keepAdded. It then writes updates, inserts and the deletions chosen by VodMerge in
     * chunks of 400.
     */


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
                    replaceSourceCatalogRows(this@QRepository, p, categories, chans, vod)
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
        val existing = (catalog.vod(playlistId, "MOVIE") +
            catalog.vod(playlistId, "SERIES")).associateBy { it.id }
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

    /*
     * Downloads an M3U playlist, parses it, and turns its entries into live categories and channels
     * keyed by the playlist id, then stores them. Categories come from the distinct group titles in
     * first-seen order, and each channel is linked to its category by group name. Storage takes one of
     * two paths: a full source replacement that also records the refresh time and resolved EPG url, or
     * a live-only replace followed by a progress update and, when needed, an EPG url save.
     */


    internal suspend fun refreshM3u(
        p: PlaylistEntity,
        requireCompleteCatalog: Boolean = false,
        replaceSource: Boolean = false,
    ) {
        val url = p.m3uUrl ?: error("Missing M3U url")
        val text = download(url, p.userAgent)
        val parsed = M3uParser.parse(text)

        // Group titles in order of first appearance, each mapped to its index.
        val groups = linkedMapOf<String, Int>()
        parsed.entries.forEach { e ->
            val g = e.groupTitle?.takeIf { it.isNotBlank() } ?: "All channels"
            // The map's size before insertion is the next index, so the first new group gets 0 and
            // the second gets 1, giving category ids like "<playlistId>-G-0".
            if (!groups.containsKey(g)) groups[g] = groups.size
        }
        val categories = groups.map { (name, idx) ->
            CategoryEntity(
                id = "${p.id}-G-$idx",
                playlistId = p.id,
                remoteId = idx.toString(),
                name = name,
                kind = "LIVE",
                sortOrder = idx,
            )
        }
        // Names are unique because they were map keys, so associateBy drops nothing and every
        // channel's group finds its category.
        val catByName = categories.associateBy { it.name }

        val channels = parsed.entries.mapIndexed { i, e ->
            val g = e.groupTitle?.takeIf { it.isNotBlank() } ?: "All channels"
            // timeshiftDays prefers catchupDays, then timeshift parsed as an int, else 0. For
            // example, catchup null with catchupDays 3 still makes hasCatchup true.
            ChannelEntity(
                id = "${p.id}-ch-$i",
                playlistId = p.id,
                remoteId = i.toString(),
                name = e.name,
                logo = e.tvgLogo,
                groupTitle = g,
                categoryId = catByName[g]?.id,
                streamUrl = e.url,
                tvgId = e.tvgId ?: e.tvgName,
                catchupType = e.catchup,
                tvArchiveDuration = e.catchupDays ?: e.timeshift?.toIntOrNull() ?: 0,
                catchupSource = e.catchupSource,
                tvArchive = (!e.catchup.isNullOrBlank()) || ((e.catchupDays ?: 0) > 0),
                catchupDays = e.catchupDays ?: 0,
                isAdult = looksAdult(e.groupTitle, e.name),
                number = i + 1,
            )
        }

        // Only this flag makes an empty parse fail; without it, an empty channel list goes on to
        // storage.
        if (requireCompleteCatalog && channels.isEmpty()) error("Playlist loaded but no live channels")

        val resolvedEpgUrl = p.epgUrl ?: parsed.tvgUrl
        if (replaceSource) {
            replaceSourceCatalog(
                p.copy(epgUrl = resolvedEpgUrl, lastRefreshedAt = System.currentTimeMillis()),
                categories,
                channels,
                emptyList(),
            )
        } else {
            catalog.replaceLive(p.id, categories, channels)
            setProgress("Saving live channels…", live = channels.size)
            // The playlist row is rewritten only when the url came from the file's tvgUrl, so it
            // is non-blank and differs from the stored one.
            if (!resolvedEpgUrl.isNullOrBlank() && resolvedEpgUrl != p.epgUrl) {
                playlists.upsert(p.copy(epgUrl = resolvedEpgUrl))
            }
        }
    }

    /*
     * Downloads a playlist's XMLTV guide, matches each programme to one of the playlist's channels and
     * writes the matches to the EPG table in bounded batches. ingestXmltv builds a time window from
     * the settings and indexes the playlist's channels for matching. It then opens the HTTP response,
     * detects gzip, and streams parsed programmes into a buffer that the local flush function drains
     * through upsertAll. Counters shared by the callback and flush decide, after the last flush,
     * whether the ingest failed, and they feed the final log line.
     */


  private suspend fun ingestXmltv(p: PlaylistEntity, url: String, windowHours: Int? = null) {
    // The caller's coroutine context is kept so the non-suspending parser callback can check for
    // cancellation and runBlocking can run flush under the same job.
    val raised = coroutineContext
    val startedAt = System.currentTimeMillis()
    // An explicit windowHours wins, and a settings read that throws falls back to 24. The result
    // is clamped, so 200 becomes 168 and 6 becomes 12, and 24 hours gives windowTo = startedAt +
    // 86,400,000 ms.
    var w = windowHours ?: try { settings.epgWindowHours() } catch (_: Throwable) { 24 }
    w = w.coerceIn(12, 168)
    // Listings from the last 12 hours are kept as well.
    val windowFrom = startedAt - 43_200_000L
    val windowTo = startedAt + w * 60L * 60L * 1000L
    val channels = catalog.channelTvgPairs(p.id).map { row ->
      EpgMatch.ChannelKey(row.id, row.name.orEmpty(), row.tvgId)
    }
    val byTvg = EpgMatch.index(channels)
    val matchCache = EpgMatchCache(MatchCacheResolver(byTvg))
    Log.i("QRepo", "epg matching channels=${channels.size}")
    val maxBufferedProgrammes = EpgIngestPolicy.maxBufferedProgrammes()
    val buffer = ArrayList<EpgEntity>(maxBufferedProgrammes)
    var rows = 0
    var flushes = 0
    var flushMs = 0L
    var changedRows = 0
    // Writes the buffered programmes and updates the ingest counters.
    suspend fun flush() {
      if (buffer.isEmpty()) return
      raised.ensureActive()
      val t0 = System.currentTimeMillis()
      // toList hands upsertAll a copy, so clearing the buffer afterwards leaves the written batch
      // intact; changedRows sums what upsertAll returns, while rows counts buffered entries.
      changedRows += epg.mergeBatch(buffer.toList())
      rows += buffer.size
      flushes += 1
      flushMs += System.currentTimeMillis() - t0
      buffer.clear()
    }
    setProgress("Loading TV guide\u2026")
    Log.i("QRepo", "epg ingest start")
    val userAgent = p.userAgent
    val setupStartedAt = System.currentTimeMillis()
    val req = XmltvRequest.build(url, userAgent, p.id, routed = p.type == "XTREAM")
    epgHttp.newCall(req).execute().use { response ->
      if (!response.isSuccessful) {
        throw IllegalStateException("HTTP ${response.code} retrieving TV guide")
      }
      Log.i("QRepo", "epg response ready setupMs=${System.currentTimeMillis() - setupStartedAt}")
      activeEpgNotice?.let { epgUpdates.progress(it, "Reading listings") }
      val rawSource = response.body?.byteStream() ?: throw IllegalStateException("Empty body")
      val stream = BufferedInputStream(rawSource)
      // Marking before the two-byte peek and resetting afterwards means the parser still sees the
      // first bytes; 0x1F 0x8B is the gzip header.
      stream.mark(4); val h0 = stream.read(); val h1 = stream.read(); stream.reset()
      val gzipMagic = (h0 == 0x1F && h1 == 0x8B)
      val isGzipByHeaderOrUrl = gzipMagic || url.endsWith(".gz", true) || url.contains(".xml.gz", true) ||
        response.header("Content-Type").orEmpty().contains("gzip", true)
      val gz = if (isGzipByHeaderOrUrl) GZIPInputStream(stream) else stream
      XmltvParser.parse(gz, p.id, windowFrom, windowTo, 120_000, true) { pr ->
              raised.ensureActive()
              // A programme whose tvg id and name resolve to no channel is not buffered, and the
              // callback returns false for it.
              val channelId = matchCache.resolve(pr.channelTvgId, pr.channelName) ?: return@parse false
              buffer += EpgEntity(
                id = pr.id, channelTvgId = pr.channelTvgId,
                channelId = channelId, playlistId = p.id,
                title = pr.title, description = pr.description,
                startMs = pr.startMs, endMs = pr.endMs
              )
              // Flushing as soon as the buffer reaches maxBufferedProgrammes keeps memory bounded.
              if (buffer.size >= maxBufferedProgrammes) { runBlocking(raised) { flush() } }
              true
            }
    }
    // Drains the final partial batch left after parsing ends.
    flush()
    // This check runs before pruning and before the refresh time is saved, so a guide with no
    // matching programmes changes neither.
    if (rows <= 0) throw IllegalStateException("No matching guide programmes; previous guide retained")
    val cutoff = windowFrom
    if (EpgIngestPolicy.keepExistingWhileUpdating()) epg.dropOutsideWindow(p.id, cutoff, Long.MAX_VALUE)
    settings.setLastEpgRefreshAt(startedAt, p.id)
    // capReached only compares rows with the 120,000 figure that is also passed to the parser.
    Log.i(
      "QRepo",
      "epg ingest done programmes=$rows durationMs=${System.currentTimeMillis() - startedAt} flushes=$flushes flushMs=$flushMs capReached=${rows >= 120_000} changedRows=$changedRows"
    )
  }

    /*
     * Reads program-guide rows through the DAO to work out the current and next listing for channels,
     * and downloads XMLTV guides over OkHttp, writing parsed listings to the database in batches while
     * reporting progress. Lookups go from channel to candidate keys, then one row per key, then the
     * best row for each channel. Results are merged into a StateFlow-held map shared by all callers,
     * and each category's latest result is also kept. A category refresh first merges that category's
     * stored result, then queries and stores a new one.
     */

    // Writes one batch of parsed listings to the database and reports ingest progress.
    internal suspend fun flushXmltvBatch(
        context: CoroutineContext,
        batch: ArrayList<EpgEntity>,
        inserted: Ref.IntRef,
        mergeMs: Ref.LongRef,
        batches: Ref.IntRef,
        processed: Ref.IntRef
    ) {
        // Checked before anything else so a cancelled ingest stops before touching the database;
        // an empty batch changes no counters.
        context.ensureActive()
        if (batch.isEmpty()) return
        val size = batch.size
        activeEpgNotice?.let {
            // Reports the count as it will be after this batch, e.g. processed 1000 and size 500
            // shows 1500.
            epgUpdates.progress(it, "Processing ${processed.element + size} listings")
        }
        val start = System.currentTimeMillis()
        // A copy is passed because the caller's list is cleared right after the merge.
        inserted.element += epg.mergeBatch(ArrayList(batch))
        mergeMs.element += System.currentTimeMillis() - start
        batches.element++
        batch.clear()
        processed.element += size
        setProgress("Loading TV guide\u2026", programmes = processed.element)
        // Lets other coroutines run between batches and gives cancellation a chance to take
        // effect.
        yield()
        delay(20)
    }

    private fun <T> openXmltvStream(
        url: String,
        userAgent: String,
        playlistId: String,
        block: (InputStream) -> T
    ): T {
        val t0 = System.currentTimeMillis()
        val request = XmltvRequest.build(url, userAgent, playlistId)

        return epgHttp.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} retrieving TV guide")
            Log.i("QRepo", "epg response ready setupMs=${System.currentTimeMillis() - t0}")
            activeEpgNotice?.let {
                epgUpdates.progress(it, "Reading listings")
            }
            val raw = resp.body?.byteStream() ?: error("Empty body")
            val buffered = BufferedInputStream(raw)
            // Two bytes are peeked and then reset, so the GZIP reader still sees the magic header.
            // Bytes 1f 8b mean gzip, and a .gz URL or a gzip Content-Type also selects it.
            buffered.mark(4)
            val isGz = buffered.read().let { b1 ->
                val b2 = buffered.read()
                buffered.reset()
                (b1 == 0x1f && b2 == 0x8b) ||
                    url.endsWith(".gz", true) ||
                    url.contains(".xml.gz", true) ||
                    (resp.header("Content-Type") ?: "").contains("gzip", true)
            }
            val stream = if (isGz) GZIPInputStream(buffered) else buffered
            // The block must finish reading inside `use`, because the response and stream are
            // closed when it returns.
            block(stream)
        }
    }

    // ---- EPG ----
    suspend fun nowNext(channel: Channel, now: Long = System.currentTimeMillis()): NowNext =
        withContext(Dispatchers.IO) { nowNext(channel, this@QRepository, now) }

    suspend fun nowNextBatch(channels: List<Channel>, now: Long = System.currentTimeMillis()): Map<String, NowNext> =
        withContext(Dispatchers.IO) {
            // Returns at once with no database queries when there are no channels.
            if (channels.isEmpty()) return@withContext emptyMap()
            nowNextBatchLoad(channels, now)
        }

    /**
     * Matching order is channel id, then tvg id, then the lowercased name, then a normalised name
     * of at least 3 characters compared against every normalised key by linear scan.
     */
    internal fun pickEpg(
        ch: Channel,
        byId: Map<String, EpgEntity>,
        byTvg: Map<String, EpgEntity>
    ): EpgEntity? =
        byId[ch.id]
            ?: ch.tvgId?.trim()?.lowercase()?.let { byTvg[it] }
            ?: byTvg[ch.name.trim().lowercase()]
            ?: ch.name.let(EpgMatch::normalize)
                .takeIf { it.length >= 3 }
                ?.let { key ->
                    byTvg.entries.firstOrNull { EpgMatch.normalize(it.key) == key }?.value
                }

    internal fun epgKeys(channels: List<Channel>): List<String> =
        channels.flatMap { channel ->
            buildList {
                channel.tvgId?.trim()?.lowercase()?.let(::add)
                add(channel.name.trim().lowercase())
            }
        }.distinct().ifEmpty { listOf("__none__") }

    fun peekCategoryNowNext(categoryId: String): Map<String, NowNext>? =
        synchronized(nowNextByCategory) { nowNextByCategory[categoryId] }

    fun cachedNowNextOf(channelId: String): NowNext? =
        _nowNextCache.value[channelId]

    suspend fun mergeNowNext(batch: Map<String, NowNext>) {
        if (batch.isEmpty()) return
        nowMutex.withLock {
            // A new map is built and assigned, so the StateFlow sees a changed value.
            val cur = _nowNextCache.value.toMutableMap()
            batch.forEach { (id, nn) ->
                // never overwrite known EPG with an empty result
                if (nn.now == null && nn.next == null) cur.putIfAbsent(id, nn)
                else cur[id] = nn
            }
            _nowNextCache.value = cur
        }
    }

    /** Merges any cached now/next of the category, then refreshes it from its first 250 channels. */
    suspend fun ensureNowNextCategory(categoryId: String, channels: List<Channel>): Map<String, NowNext> {
        // Merging the stored category result first lets callers see earlier data before the new
        // query finishes.
        peekCategoryNowNext(categoryId)?.also { mergeNowNext(it) }
        if (channels.isEmpty()) return _nowNextCache.value
        // Only the first 250 channels are queried; the rest keep whatever the shared cache already
        // holds.
        val slice = channels.take(250)
        val incremental = nowNextBatch(slice)
        // Replaces any earlier result for this category.
        synchronized(nowNextByCategory) { nowNextByCategory[categoryId] = incremental }
        mergeNowNext(incremental)
        return _nowNextCache.value
    }

    /*
     * Answers browse and playback questions for the player by reading the catalog DAO on the IO
     * dispatcher and mapping rows to models. A per-category now/next cache is updated under a lock
     * with copied maps. Guide flows restart whenever the active playlist emits. Playback and
     * visibility checks take one-shot snapshots of the active playlist, the hidden categories and the
     * parental setting, and pass them to CategoryAccess.
     */
    // Covers refreshing the now/next cache, upcoming and zapping lists, guide windows,
    // playback permission checks and lookups of single channels, VOD items and episodes.
    // Members used here that are declared elsewhere in the class:
    //   suspend fun nowNext(channel: Channel, timeMs: Long = ...): NowNext
    //   suspend fun mergeNowNext(batch: Map<String, NowNext>)



    /* ----------------------------------------------------------------------------------------
     * Now & Next
     * -------------------------------------------------------------------------------------- */

    /** Fetch the current + next programme for one channel straight into the browse caches. */
    suspend fun refreshNowNextOne(channel: Channel) {
        // nowNext suspends, so it runs before the synchronized block, which cannot contain a
        // suspension point.
        val nn = nowNext(channel)
        mergeNowNext(mapOf(channel.id to nn))
        val catId = channel.categoryId ?: "ALL"
        synchronized(nowNextByCategory) {
            // The stored map is never changed in place; a mutable copy is edited and then put back
            // under the same lock.
            val cat = nowNextByCategory[catId].orEmpty().toMutableMap()
            // A result with neither now nor next leaves the category cache unchanged, although
            // mergeNowNext has already received it.
            if (nn.now != null || nn.next != null) {
                cat[channel.id] = nn
                nowNextByCategory[catId] = cat
            }
        }
    }

    suspend fun upcoming(channel: Channel, now: Long = System.currentTimeMillis()): List<Programme> =
        withContext(Dispatchers.IO) { UpcomingProgrammes(channel, this@QRepository, now)() }

    /** Guide programmes from 90 minutes ago through the next [hours] hours. */
    fun observeGuide(hours: Int = 6): Flow<List<Programme>> {
        val now = System.currentTimeMillis()
        // With hours = 6 and now = T, the window is T − 5,400,000 to T + 21,600,000 ms. The L
        // suffix keeps hours × 3,600,000 in Long, so large hours do not overflow Int.
        return observeGuideWindow(now - 90 * 60_000, now + hours * 3_600_000L)
    }

    /**
     * flatMapLatest cancels the guide flow of the previous playlist when a new one arrives. The
     * window bounds stay fixed for the life of the returned flow.
     */
    fun observeGuideWindow(startMs: Long, endMs: Long): Flow<List<Programme>> =
        activePlaylist.flatMapLatest { playlist ->
            flow { GuideWindowTransform(this@QRepository, startMs, endMs).invoke(this, playlist) }
        }

    // ---- live channels ----

    suspend fun channelById(id: String): Channel? = withContext(Dispatchers.IO) {
        catalog.channel(id)?.toModel()
    }

    /** Whether a live channel passes parental control. */
    suspend fun isChannelVisible(ch: Channel): Boolean =
        canViewItem(ch.playlistId, ch.categoryId, "LIVE", ch.isAdult || looksAdult(ch.groupTitle, ch.name))

    /**
     * Parental visibility for any item of [kind]: checks category access against the active
     * provider and hidden categories, then whether the item's category name looks adult.
     */
    internal suspend fun canViewItem(playlistId: String, categoryId: String?, kind: String, adult: Boolean): Boolean {
        // Each flow is read once with first(), so the check uses the values current at the call
        // and does not react to later changes.
        val activeId = activePlaylist.first()?.id
        val hidden = hiddenCategoryIds.first()
        val parental = settings.parentalEnabled.first()
        if (!CategoryAccess.allowed(playlistId, categoryId, adult, activeId, hidden, parental)) return false
        // If parental control is off, or the item has no category, CategoryAccess has the final
        // say.
        if (!parental || categoryId == null) return true
        // This blocks a category whose name looks adult, even when the item itself carries no
        // adult flag.
        val colliding = catalog.categories(playlistId, kind).any { it.id == categoryId && looksAdult(it.name, null) }
        return !colliding
    }

    /**
     * Parental-control gate before starting playback of item [id] of [kind]. True = may play.
     *
     * Live channels are judged like [isChannelVisible], including their own adult flags;
     * other kinds on the item's category alone, via [canViewItem].
     */
    suspend fun playbackAllowed(id: String, kind: String, channelId: String? = null): Boolean {
        return withContext(Dispatchers.IO) {
            if (kind == "LIVE") {
                // channelId takes precedence over id. A channel missing from the catalog is
                // allowed to play.
                val ch = catalog.channel(channelId ?: id)?.toModel() ?: return@withContext true
                return@withContext isChannelVisible(ch)
            }
            // An unknown kind, or a VOD or series row that is not found, yields null, and playback
            // is allowed.
            val (playlistId, catId) = when (kind) {
                "VOD", "MOVIE" -> catalog.vodById(id)?.let { it.playlistId to it.categoryId }
                "SERIES" -> catalog.vodById(id)?.let { it.playlistId to it.categoryId }
                else -> null
            } ?: return@withContext true
            // adult is passed as false, so VOD and series items are judged only on their
            // category's access and name.
            canViewItem(playlistId, catId, kind, false)
        }
    }

    suspend fun vodById(id: String): VodItem? = withContext(Dispatchers.IO) {
        catalog.vodById(id)?.toModel()
    }

    /** Channel list for zapping up/down from [channel], at most [limit] entries. */
    suspend fun zapNeighbors(channel: Channel, limit: Int = 300): List<Channel> =
        withContext(Dispatchers.IO) { zapNeighborsLoad(channel, limit) }

    /** Load one episode by id. */
    suspend fun episodeById(id: String): Episode? = withContext(Dispatchers.IO) {
        catalog.episode(id)?.toModel()
    }

    /*
     * Loads a series' episode list, preferring fresh data from an Xtream server and falling back to
     * the episodes stored in the local catalog. The series' catalog row and its playlist pick the
     * path: non-Xtream playlists and failed fetches return stored episodes. A successful fetch is
     * turned into entities, merged with stored rows of the same id, and written back. Series info is
     * cached per playlist source and remote series id, and writes run under a per-playlist lock.
     */


    // ---- Episodes ---------------------------------------------------------------------
    suspend fun episodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        // Read first so they can serve as the fallback and as the merge source for fresh entities.
        val cachedEpisodes = catalog.episodes(seriesId)
        val vod = catalog.vodById(seriesId) ?: return@withContext emptyList()
        val entity = playlists.byId(vod.playlistId) ?: return@withContext emptyList()
        if (entity.type != "XTREAM") {
            return@withContext cachedEpisodes.map { it.toModel() }
        }
        val server = entity.server ?: return@withContext emptyList()
        val api = xtreamApi(server, entity.userAgent, entity.id)
        val playlistKey = PlaylistSourceKey.of(entity)
        val remoteEpisodes = try {
            // Key joins the playlist source key and the remote series id, so the same series on
            // different sources is cached separately.
            seriesInfoCache.get("$playlistKey/${vod.remoteId}") {
                fetchSeriesInfo(api, entity, vod)
            }.episodes
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of taking the cached
            // fallback.
            throw e
        } catch (e: Exception) {
            // Fall back to the cached episodes when the series info can't be loaded.
            null
        }
        if (remoteEpisodes == null) {
            // A failed fetch with nothing stored is an error rather than an empty list.
            if (cachedEpisodes.isEmpty()) throw IllegalStateException("Episode list could not be loaded")
            return@withContext cachedEpisodes.map { it.toModel() }
        }
        val existingById = cachedEpisodes.associateBy { it.id }
        val fresh = buildList {
            remoteEpisodes.forEach { (seasonRaw, episodes) ->
                val season = seasonRaw.toIntOrNull() ?: episodes.firstOrNull()?.season ?: 1
                episodes.forEach { episode ->
                    val episodeId = episode.id ?: return@forEach
                    val extension = episode.container_extension ?: "mp4"
                    // Playlist "p1" and episode "77" give "p1-ep-77", the id used to find the
                    // stored row to merge.
                    val qid = "${entity.id}-ep-$episodeId"
                    add(
                        EpisodeMetadata.merge(
                            EpisodeEntity(
                                id = qid,
                                seriesId = seriesId,
                                playlistId = entity.id,
                                remoteId = episodeId,
                                season = episode.season ?: season,
                                episodeNum = episode.episode_num ?: 0,
                                name = episode.title ?: "Episode ${episode.episode_num}",
                                plot = episode.info?.descriptionText(),
                                still = VodArtwork.pick(episode.info?.movie_image),
                                duration = episode.info?.duration,
                                streamUrl = XtreamUrls.series(
                                    server = server,
                                    user = entity.username!!,
                                    pass = entity.password!!,
                                    id = episodeId,
                                    ext = extension
                                )
                            ),
                            existingById[qid]
                        )
                    )
                }
            }
        }
        // Replace the stored episodes while holding the playlist's mutation lock.
        catalogMutationLocks.withPlaylist(entity.id) {
            // The stored episodes are replaced inside the lock, so other catalog writes for this
            // playlist cannot interleave.
            replaceEpisodes(this@QRepository, entity, playlistKey, remoteEpisodes, seriesId, ArrayList(fresh))
            fresh.map { it.toModel() }
        }
    }

    /**
     * Reads only the local catalog, with no network call.
     */
    suspend fun cachedEpisodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        catalog.episodes(seriesId).map { it.toModel() }
    }

    /*
     * Refreshes a stored catalog item's metadata from its Xtream provider and writes the merged result
     * back. refreshVodInfo loads the item and its playlist through the DAOs, builds an API client, and
     * fetches movie or series info by the item's kind. It overlays the provider's non-null fields on
     * the stored row and applies the update under that playlist's mutation lock. Series responses go
     * through a cache shared by all calls on this instance.
     */


    /**
     * Refreshes the item's metadata from its Xtream provider. Fields the provider does not
     * supply keep their stored values; items of other playlist types are returned unchanged.
     */
    suspend fun refreshVodInfo(vodId: String): VodItem? = withContext(Dispatchers.IO) {
        // An unknown id is the only case that returns null; every later early exit returns the
        // stored item as a model.
        val current = catalog.vodById(vodId) ?: return@withContext null
        val playlist = playlists.byId(current.playlistId)
            ?: return@withContext current.toModel()
        if (playlist.type != "XTREAM") return@withContext current.toModel()
        // A missing server, username or password means no request is made.
        val api = xtreamApi(
            playlist.server ?: return@withContext current.toModel(),
            playlist.userAgent,
            playlist.id,
        )
        val username = playlist.username ?: return@withContext current.toModel()
        val password = playlist.password ?: return@withContext current.toModel()
        // The same key feeds both the series cache key and vodInfo.
        val playlistKey = PlaylistSourceKey.of(playlist)
        val fresh = when (current.kind) {
            "MOVIE" -> {
                // runCatching turns any failure into null info, so every field keeps its stored
                // value.
                val info = runCatching { api.vodInfo(username, password, current.remoteId).info }.getOrNull()
                current.copy(
                    plot = info?.plot?.takeUnless { it.isNullOrBlank() }
                        ?: info?.description?.takeUnless { it.isNullOrBlank() }
                        ?: current.plot,
                    genre = info?.genre ?: current.genre,
                    duration = info?.duration ?: current.duration,
                    poster = VodArtwork.pick(info?.movie_image, current.poster),
                    backdrop = info?.backdrop_path?.firstOrNull() ?: current.backdrop,
                    rating = info?.rating ?: current.rating,
                    year = info?.releasedate ?: current.year,
                    youtubeTrailer = info?.youtube_trailer ?: current.youtubeTrailer,
                )
            }
            "SERIES" -> {
                // Cancellation is rethrown; any other failure falls back to the stored values.
                val info = try {
                    // The key is the playlist key and remote id joined by a slash, e.g. "k/42", so
                    // equal remote ids on different playlists stay apart.
                    seriesInfoCache.get(playlistKey + "/" + current.remoteId) {
                        seriesInfoBody(api, username, password, current)
                    }.info
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Only plot is checked for blank; other fields are replaced by any non-null
                // provider value, even an empty one.
                current.copy(
                    plot = info?.plot?.takeUnless { it.isNullOrBlank() } ?: current.plot,
                    genre = info?.genre ?: current.genre,
                    poster = VodArtwork.pick(info?.cover, current.poster),
                    backdrop = info?.backdrop_path?.firstOrNull() ?: current.backdrop,
                    rating = info?.rating ?: current.rating,
                    year = info?.releaseDate ?: current.year,
                    youtubeTrailer = info?.youtube_trailer ?: current.youtubeTrailer,
                )
            }
            else -> current
        }
        // The network fetch above runs outside the lock, so only the write waits on other writers
        // to this playlist.
        catalogMutationLocks.withPlaylist(playlist.id) {
            vodInfo(playlist, playlistKey, vodId, fresh, current)
        }
    }

    /*
     * Applies a stored My List restore intent by checking it against the current playlist, its source
     * key and the saved profiles, then writing the decoded backup into settings for that scope. The
     * intent row is cleared only after that write, and recoverMyListRestoreLocked replays whatever
     * intent is still pending.
     */


    suspend fun finishMyListRestoreLocked(intent: MyListRestoreIntentEntity) {
        val playlist = playlists.byId(intent.playlistId)
        val profileExists = ProfileDesk.parse(settings.profilesRaw.first()).any { it.id == intent.profileId }
        // A stale intent (playlist gone, source changed or profile removed) is discarded.
        if (playlist == null || PlaylistSourceKey.of(playlist) != intent.sourceIdentity || !profileExists) {
            db.myListRestoreIntentDao().clear(intent.token)
            return
        }
        val backup = MyListBackupCodec.decode(intent.backupJson) ?: error("Invalid local My Q intent")
        // A failed decode or check throws before any clear, so the intent stays pending for
        // recovery.
        check(backup.scope.playlistId == intent.playlistId && backup.scope.profileId == intent.profileId)
        check(settings.replaceMyListScope(backup.scope, backup.favourites.map { it.first }, false))
        // Clearing last means an interruption after the write leaves the intent pending, so the
        // same scope replacement is simply repeated.
        db.myListRestoreIntentDao().clear(intent.token)
    }

    suspend fun recoverMyListRestoreLocked() {
        val intent = db.myListRestoreIntentDao().pending() ?: return
        // NonCancellable stops a cancelled caller from halting the work between the settings write
        // and the clear.
        withContext(NonCancellable) {
            finishMyListRestoreLocked(intent)
        }
    }

    /*
     * Builds a snapshot of the list that a reorder screen shows for one lane, using the active
     * playlist, profile settings, category filters and catalog and library data. The snapshot is
     * assembled in three steps: read every input once, compute the ordered item ids for the lane, then
     * read the inputs again. If any input changed between the two reads, the snapshot is dropped and
     * null is returned.
     */
    /**
     * Holds no state of its own; every call reads the current value of each flow with first(), so two
     * calls can see different settings.
     */

    /**
     * Builds a capture of what the reorder surface for [lane] lists, or null when there is no
     * active playlist or when any of the inputs changed while they were being read.
     */
    internal suspend fun readReorder(lane: ReorderLane): ReorderCapture? {
        // With no active playlist there is nothing to order, so the capture is null before any
        // other read.
        val playlist = playlists.active() ?: return null
        val profileId = settings.activeProfileId.first()
        // The scope depends on the personal-library setting, playlist id and profile; it is
        // rebuilt and compared at the end to detect changes.
        val scope = LibraryPolicy.scope(
            settings.personalLibrary.first(),
            playlist.id,
            profileId,
        )
        val hidden = hiddenCategoryIds.first().toSet()
        val locked = settings.lockedCategoryIds.first().toSet()
        val parentalOn = settings.parentalEnabled.first()
        // Every lane except the two VOD favourite lanes maps to "LIVE", including
        // FavouriteTvGroups and GuideCategories.
        val kind = when (lane) {
            ReorderLane.FavouriteMovies -> "MOVIE"
            ReorderLane.FavouriteSeries -> "SERIES"
            else -> "LIVE"
        }
        // VOD lanes pool the MOVIE and SERIES categories, so either VOD lane sees the categories
        // of both kinds.
        val all = if (kind != "LIVE") {
            (catalog.categories(playlist.id, "MOVIE") +
                catalog.categories(playlist.id, "SERIES")).map { it.toModel() }
        } else {
            catalog.categories(playlist.id, kind).map { it.toModel() }
        }
        // A category is visible only if it is a real category, not hidden, and, while parental
        // control is on, its name does not look adult.
        val visible = all.filter {
            LibraryPolicy.realCategory(it.id) &&
                it.id !in hidden &&
                !(parentalOn && looksAdult(it.name, null))
        }
        // This set comes from all categories, hidden ones included, so favourite items are dropped
        // from any category whose name looks adult.
        val lockedVisible = if (parentalOn) {
            all.filter { looksAdult(it.name, null) }.map { it.id }.toHashSet()
        } else {
            emptySet()
        }
        // Only the guide-category lane reads the category-order settings; other lanes capture
        // neutral values.
        val isGuideCategories = lane == ReorderLane.GuideCategories
        val guidePinned = if (isGuideCategories) pinnedCategoryIds.first().toSet() else emptySet()
        val sort = if (isGuideCategories) settings.categorySort.first() else null
        // The zap categories are only needed for the "used" sort; distinct keeps the first
        // occurrence, so the resulting rank follows the zap list's order, and zaps without a
        // category are skipped.
        val usedZapIds = if (isGuideCategories && sort == "used") {
            prefs.observeZaps(playlist.id, "LIVE", 40).first()
                .mapNotNull { it.categoryId }
                .distinct()
        } else {
            emptyList()
        }
        val favourites: List<FavouriteEntity>
        val items: List<Any>
        val ids: List<String>
        when (lane) {
            ReorderLane.FavouriteMovies,
            ReorderLane.FavouriteSeries,
            -> {
                favourites = library.observeFavourites().first()
                    .filter { it.kind == kind }
                val vod = catalog.observeFavouriteVod(playlist.id, kind).first()
                    .map { it.toModel() }
                items = vod
                // items keeps the full favourite VOD list, while ids come only from the entries of
                // this playlist that pass the hidden, adult-category and parental filters.
                ids = LibraryPolicy.vodOrder(
                    scope,
                    vod.filter {
                        it.playlistId == playlist.id &&
                            it.categoryId !in hidden &&
                            it.categoryId !in lockedVisible &&
                            !(parentalOn && looksAdult(it.genre, it.name))
                    },
                    if (kind == "MOVIE") MediaKind.MOVIE else MediaKind.SERIES,
                ).map { it.id }
            }
            ReorderLane.FavouriteTv,
            ReorderLane.IndividualFavouriteTv,
            -> {
                favourites = library.observeFavourites().first()
                    .filter { it.kind == "LIVE" }
                val visibleIds = visible.map { it.id }.toHashSet()
                // The individual lane passes no TV categories; the other lane keeps only those
                // scope categories that are still visible.
                val tvCategoryIds = if (lane == ReorderLane.IndividualFavouriteTv) {
                    emptyList()
                } else {
                    scope.tvCategoryIds.filter { it in visibleIds }
                }
                val favouriteScope = scope.copy(tvCategoryIds = tvCategoryIds)
                val channels = catalog.observeAllChannels(playlist.id).first().map { it.toModel() }
                items = channels
                ids = LibraryPolicy.effective(
                    favouriteScope,
                    channels,
                    favourites.map { it.itemId },
                ) {
                    // With parental control off, only the hidden and adult-category checks apply;
                    // with it on, the item must also be neither flagged adult nor look adult by
                    // group title or name.
                    it.categoryId !in hidden &&
                        it.categoryId !in lockedVisible &&
                        (!parentalOn || !it.isAdult && !looksAdult(it.groupTitle, it.name))
                }.map { it.id }
            }
            ReorderLane.FavouriteTvGroups -> {
                favourites = emptyList()
                items = emptyList()
                val visibleIds = visible.map { it.id }.toHashSet()
                // distinct keeps the first position of each id before the visibility filter.
                ids = scope.tvCategoryIds.distinct().filter { it in visibleIds }
            }
            ReorderLane.GuideCategories -> {
                favourites = emptyList()
                items = emptyList()
                // Pinned categories come first, the rest follow in the chosen sort order,
                // unless a manual order is set.
                val pinned = visible.filter { it.id in guidePinned }
                var rest = visible.filter { it.id !in guidePinned }
                if (sort == "az") {
                    rest = rest.sortedBy { it.name }
                } else if (sort == "used") {
                    // Example: zaps [c3, c1] give c3→0 and c1→1, so c3 sorts before c1, and
                    // unranked categories get Int.MAX_VALUE; sortedBy is stable, so those keep
                    // their visible order at the end.
                    val rank = usedZapIds.withIndex().associate { it.value to it.index }
                    rest = rest.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
                }
                val visibleIds = visible.map { it.id }.distinct()
                // Example: saved order [b, x] with visible [a, b] gives [b, a]; x is dropped and
                // unsaved visible ids are appended after the saved ones.
                ids = if (scope.guideCategoryManual) {
                    val visibleSet = visibleIds.toSet()
                    (scope.guideCategoryOrder.filter { it in visibleSet } + visibleIds).distinct()
                } else {
                    (pinned + rest).map { it.id }.distinct()
                }
            }
        }
        // Drop the capture if anything it was built from changed during the reads.
        val playlistKey = PlaylistSourceKey.of(playlist)
        // Each input is re-read in the same way it was first read, and any difference makes the
        // whole capture null instead of a mixed snapshot.
        val active = playlists.active() ?: return null
        if (active.id != playlist.id || PlaylistSourceKey.of(active) != playlistKey) return null
        if (settings.activeProfileId.first() != profileId) return null
        if (settings.parentalEnabled.first() != parentalOn) return null
        if (settings.lockedCategoryIds.first() != locked) return null
        if (hiddenCategoryIds.first() != hidden) return null
        if (LibraryPolicy.scope(settings.personalLibrary.first(), playlist.id, profileId) != scope) {
            return null
        }
        // Sort and pinned ids were only read for the guide lane, so they are only rechecked there.
        if (isGuideCategories) {
            if (settings.categorySort.first() != sort) return null
            if (pinnedCategoryIds.first() != guidePinned) return null
        }
        // The capture returns the inputs together with the computed ids, so a caller can tell what
        // the order was based on.
        return ReorderCapture(
            playlist.id,
            profileId,
            playlistKey,
            scope,
            hidden,
            locked,
            parentalOn,
            all,
            items,
            favourites,
            guidePinned,
            sort,
            usedZapIds,
            ids,
        )
    }

    /*
     * Reorders a playlist's visible items and switches manual guide categories on or off. A reorder
     * takes two steps: captureReorder returns a ReorderSnapshot, and commitReorder redeems it once,
     * returning ReorderResult.Stale for any ticket that is missing, reused, from another repository or
     * paired with different ids. Both mutations take personalLibraryMutex first and then the playlist
     * lock, always in that order, and call recoverMyListRestoreLocked before changing anything.
     */


    suspend fun captureReorder(
        lane: ReorderLane,
        expectedVisibleIds: List<String>?,
    ): ReorderSnapshot? = withContext(Dispatchers.IO) {
        CaptureReorderLambda(expectedVisibleIds.orEmpty(), this@QRepository, lane).invoke()
    }

    // A snapshot is committed at most once, only by this repository, and only with a
    // permutation of the ids that were visible when it was captured.
    suspend fun commitReorder(
        snapshot: ReorderSnapshot,
        orderedVisibleIds: List<String>,
    ): ReorderResult = withContext(Dispatchers.IO) {
        // The ticket is removed before any other check, so a second commit of the same snapshot
        // finds no ticket and returns Stale.
        val capture = reorderTickets.remove(snapshot) ?: return@withContext ReorderResult.Stale
        if (!snapshot.claimed.compareAndSet(false, true) || snapshot.owner !== reorderOwner) return@withContext ReorderResult.Stale
        // Copies the caller's list so the permutation check and the commit see the same ids.
        val ordered = orderedVisibleIds.toList()
        if (!ReorderPolicy.permutation(capture.visible, ordered)) return@withContext ReorderResult.Stale
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(capture.playlistId) {
                commitReorderBlock(capture, snapshot, ordered)
            }
        }
    }

    suspend fun setGuideCategoryManual(
        enabled: Boolean,
        expectedPlaylistId: String,
        expectedProfileId: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(expectedPlaylistId) {
                verifyGuideCategoryManual(expectedPlaylistId, expectedProfileId ?: settings.activeProfileId.first(), enabled)
            }
        }
    }

    /*
     * Guards edits to a profile's personal library and bulk My List work on the active playlist.
     * editPersonalLibrary checks the playlist and profile first, then takes the shared mutex and then
     * the per-playlist lock, runs the caller's checks and hook, checks the playlist again, and only
     * then applies the scope change. captureMyListBulk records the state a bulk operation relies on,
     * and bulkEnvironmentCurrent compares the current state with that record.
     */

    /**
     * Returns false without writing if the playlist is not active, the guard gives no target,
     * validation fails or the playlist changed during the wait. It returns true only after
     * updatePersonalLibrary has run.
     */
    internal suspend fun editPersonalLibrary(
        playlistId: String,
        accessible: suspend () -> Boolean,
        expectedChildProfileId: String?,
        writeShared: suspend (String) -> Unit = {},
        child: (LibraryScope) -> LibraryScope,
    ): Boolean = withContext(Dispatchers.IO) {
        val active = playlists.active()?.takeIf { it.id == playlistId } ?: return@withContext false
        val expectedSource = PlaylistSourceKey.of(active)
        val currentProfileId = settings.activeProfileId.first()
        // A null target aborts the edit. Otherwise the same target goes to beforeWrite and to
        // updatePersonalLibrary.
        val target = ProfileWriteGuard.target(expectedChildProfileId, currentProfileId) ?: return@withContext false
        personalLibraryMutex.withLock {
            // Runs on every edit while the mutex is held, before the playlist lock is taken.
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(playlistId) {
                if (!accessible()) return@withPlaylist false
                // Runs before the check below, so it can run even when the edit is then dropped.
                writeShared(target)
                // Inside the playlist lock the active playlist must still be the one the edit started on.
                val now = playlists.active()
                if (now?.id != playlistId || PlaylistSourceKey.of(now) != expectedSource) {
                    return@withPlaylist false
                }
                updatePersonalLibrary(target, playlistId, child)
                true
            }
        }
    }

    private suspend fun updatePersonalLibrary(profileId: String, playlistId: String, change: (LibraryScope) -> LibraryScope) {
        settings.updatePersonalLibraryForProfile(profileId) { state -> LibraryPolicy.update(state, playlistId, profileId, change) }
    }

    // A category qualifies only if it is real, belongs to the playlist, has an allowed kind,
    // is not hidden and is not adult while parental control is enabled.
    private suspend fun validPersonalCategory(playlistId: String, categoryId: String, tvOnly: Boolean): Boolean {
        if (!LibraryPolicy.realCategory(categoryId)) return false
        val category = observePlaylistCategories(playlistId).first()
            .firstOrNull { it.playlistId == playlistId && it.id == categoryId }
            ?: return false
        // With tvOnly true, only LIVE qualifies, so a visible MOVIE category is rejected.
        return category.kind in (if (tvOnly) listOf(MediaKind.LIVE) else listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES)) &&
            category.id !in hiddenCategoryIds.first() &&
            (!settings.parentalEnabled.first() || !looksAdult(category.name, null))
    }

    // The snapshot still holds only if playlist, source, profile, hidden set, parental lock
    // and the visible live categories are all unchanged.
    internal suspend fun bulkEnvironmentCurrent(s: MyListBulkSnapshot): Boolean {
        val active = playlists.active() ?: return false
        if (active.id != s.playlistId || PlaylistSourceKey.of(active) != s.source) return false
        if (settings.activeProfileId.first() != s.profileId) return false
        if (hiddenCategoryIds.first() != s.hidden) return false
        if (settings.parentalEnabled.first() != s.pin) return false
        val now = catalog.categories(s.playlistId, "LIVE").map { it.toModel() }
            .filter { LibraryPolicy.realCategory(it.id) && it.id !in s.hidden && (!s.pin || !looksAdult(it.name, null)) }
            .distinctBy { it.id }
        // List equality also checks order, so the same categories in a new order count as a
        // change.
        return now == s.categories
    }

    /*
     * Maintains a profile's personal library: movie and series favourites, bulk My List saves with an
     * autosave session, reordering of favourite TV categories, channels and VOD items, and a hashed
     * key for a backup source. Bulk saves compare a captured snapshot with the wanted selection and
     * call setFavourite once per changed id. Autosave sends those bulk saves through a per-session
     * mutex and blocks further writes after a partial failure. The reorder methods pass a check and a
     * scope transform to editPersonalLibrary. setFavourite checks the active profile before, inside
     * and after its Room transaction.
     */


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
        withContext(Dispatchers.IO) { applyMyListBulkSteps(snapshot, selected) }

    // Only one session may be opened per snapshot.
    suspend fun captureMyListAutosave(mode: String): MyListAutosaveSession? {
        val snapshot = captureMyListBulk(mode) ?: return null
        // The atomic compareAndSet lets only one caller claim a snapshot, and any other caller
        // gets null.
        if (!snapshot.claimed.compareAndSet(false, true)) return null
        return MyListAutosaveSession(snapshot)
    }

    suspend fun saveMyListTicks(visit: MyListAutosaveSession, desired: Map<String, Boolean>): MyListBulkResult =
        withContext(Dispatchers.IO, SaveMyListTicksBlock(visit, desired, this))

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
        var ids = emptyList<VodItem>()
        return editPersonalLibrary(playlistId, {
            val scope = libraryScope.first()
            ids = members(kind, scope)
            // A null result from moveVod rejects the move, and the transform falls back to the
            // unchanged scope.
            LibraryPolicy.moveVod(scope, ids, itemId, kind, delta) != null
        }, expectedProfileId) { scope -> LibraryPolicy.moveVod(scope, ids, itemId, kind, delta) ?: scope }
    }

    /** The favourite movies or series of [scope], in the order the library keeps them. */
    private suspend fun members(kind: MediaKind, scope: LibraryScope): List<VodItem> =
        LibraryPolicy.vodOrder(scope, observeVod(kind.name, "FAV").first(), kind)

    suspend fun setFavourite(
        id: String,
        kind: MediaKind,
        wanted: Boolean,
        expectedProfileId: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        setFavouriteLocked(expectedProfileId ?: settings.activeProfileId.first(), id, kind, wanted)
    }

    // SHA-256 over the source's address and, for M3U sources, its channel list.
    internal suspend fun backupSourceKey(p: PlaylistEntity): String {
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

    /*
     * Builds a portable "My List" backup for the active playlist. It writes out favourites and profile
     * entries along with two keys that tie the backup to its source and to its catalogue contents.
     * Export runs on the IO dispatcher and takes the personal-library mutex before the per-playlist
     * catalogue lock, so every read happens under both locks. backupCatalogueKey turns the catalogue
     * into a fixed, sorted list of strings for the codec digest. backupCompatible computes that key
     * only when source keys alone cannot settle compatibility.
     */


    /**
     * Categories are sorted by kind then remoteId, and channels and VOD by remoteId, so the digest
     * does not depend on database row order. Each record starts with a tag, so a LIVE and a MOVIE
     * entry with the same id and name still give different inputs.
     */
    internal suspend fun backupCatalogueKey(p: PlaylistEntity): String {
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

    internal suspend fun backupCompatible(backup: MyListBackup, p: PlaylistEntity): Boolean {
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
    internal suspend fun profileOwnedFavourites(profile: String): Set<String> {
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
                ExportMyListBackupBlock(this@QRepository, p)()
            }
        }
    }

    /*
     * Manages My List backups and favourites over the catalog and library DAOs. A restore is done in
     * two steps: prepareMyListRestore builds a ticket, and restoreMyListBackup applies it.
     * personalLibraryMutex serialises restores and non-live favourite toggles, and both first finish
     * any interrupted restore. A restore also holds the per-playlist catalog lock inside that mutex.
     */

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
            profileId = profile,
            available = streamKinds,
            categories = categoryKinds,
        )
    }

    /** Prépare, hors du thread principal, un ticket de restauration à partir de la sauvegarde brute. */
    suspend fun prepareMyListRestore(
        raw: String,
    ): MyListRestoreTicket = withContext(Dispatchers.IO) {
        prepareMyListRestoreBody(raw)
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
                RestoreMyListBody(this@QRepository, ticket)()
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

    /*
     * Answers whether a channel or item counts as a favourite, and turns saved playback progress into
     * watch-history rows. It does this by reading catalog channels, library favourites and the library
     * scope. Each progress row is checked against its movie or series entry in the catalog and its
     * playlist, then stored as a zap record keyed by the item id.
     */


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

    internal suspend fun recordProgressHistory(row: ProgressEntity) {
        // Progress with no watch mark writes no history.
        if (VodWatch.of(row.positionMs, row.durationMs) == WatchMark.None) return
        val vod = when (row.kind) {
            "EPISODE" -> {
                val episode = catalog.episode(row.id) ?: return
                // An episode is recorded under its series entry, and only when the playlist and
                // the progress row's stream URL both match.
                catalog.vodById(episode.seriesId)
                    ?.takeIf {
                        it.kind == "SERIES" &&
                            it.playlistId == episode.playlistId &&
                            episode.streamUrl == row.streamUrl
                    }
            }
            "MOVIE" -> catalog.vodById(row.id)
                ?.takeIf { it.kind == "MOVIE" && it.streamUrl == row.streamUrl }
            else -> null
        } ?: return
        val playlist = playlists.byId(vod.playlistId) ?: return
        // The history lanes (observeHistoryVod) read history_items under this source key.
        val sourceKey = "q-history-source:" + PlaylistSourceKey.of(playlist)
        val existing = prefs.historyItem(vod.playlistId, vod.kind, vod.id, sourceKey)
        // Only newer progress replaces history: with a stored watchedAt of 500, rows updated at
        // 400 or 500 are skipped.
        if (existing != null && existing.watchedAt >= row.updatedAt) return
        prefs.upsertHistoryItem(HistoryItemEntity(vod.playlistId, vod.kind, vod.id, sourceKey, row.updatedAt))
    }

    /** Records history entries for all saved progress rows. */
    internal suspend fun backfillVodHistory() {
        // Every row goes through the same filters.
        library.observeAllProgress().first().forEach { recordProgressHistory(it) }
    }

    fun progressEpoch(id: String): Long = synchronized(progressEpochs) { progressEpochs.getOrPut(id) { 0L } }

    /**
     * Wraps the settings store and the playlist, catalog and library DAOs; DAO work is moved to
     * Dispatchers.IO, except in progressOf, which runs on the caller's dispatcher.
     */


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
            val requestContext = currentCoroutineContext()
            requestContext.ensureActive()
            withContext(NonCancellable) { preparedProgressFor(requestContext, id, kind, fromStart) }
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
        saveProgress(kind, epoch, id, positionMs, durationMs, title, artwork.orEmpty(), streamUrl.orEmpty())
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
            { offset -> searchChannelPage(playlist, pattern, offset) },
            { channel ->
                channel.categoryId !in hidden && (!adult || !channel.isAdult)
            },
        )

        // Movies are gathered before series, so the combined list keeps that order.
        val vods = listOf("MOVIE", "SERIES").flatMap { kind ->
            searchVisiblePages(
                120,
                { offset -> catalog.searchVodKind(playlist.id, kind, pattern, 120, offset).map { it.toModel() } },
                { vod ->
                    vod.categoryId !in hidden && (!adult || !looksAdult(vod.genre, vod.name))
                },
            )
        }

        // One timestamp is taken so every programme page is queried against the same instant.
        val now = System.currentTimeMillis()
        val programmes = searchVisiblePages(
            50,
            { offset -> searchProgrammePage(playlist, pattern, now, offset) },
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

    /*
     * Runs catalog searches for the active playlist on the IO dispatcher and drops results from hidden
     * categories and, when parental control is on, adult-looking categories and items. User text is
     * trimmed, length-checked and escaped into a LIKE contains pattern before it reaches the catalog
     * DAO. A live channel title is turned into a query and matched against movies and series, and
     * LiveVodMatch picks one of the candidates. Recorded searches go to the settings store and, if a
     * playlist is active, to the catalog.
     */


    suspend fun searchVodKind(kind: String, query: String, limit: Int = 120): List<VodItem> = withContext(Dispatchers.IO) {
        val p = playlists.active() ?: return@withContext emptyList<VodItem>()
        val normalized = query.trim()
        // Queries shorter than two characters after trimming return empty without touching the
        // catalog, so " a " becomes "a" and yields nothing.
        if (normalized.length < 2) return@withContext emptyList<VodItem>()
        val blocked = hiddenCategoryIds.first().toMutableSet()
        val parentalEnabled = settings.parentalEnabled.first()
        // Category names are tested with a null second argument, and every matching category id
        // joins the blocked set, so both the categoryId check and the item text check apply below.
        if (parentalEnabled) catalog.categories(p.id, kind).filter { looksAdult(it.name, null) }.forEach { blocked.add(it.id) }
        searchVisiblePages(
            limit = limit,
            page = { offset -> catalog.searchVodKind(p.id, kind, likeContains(normalized), limit, offset).map { it.toModel() } },
            visible = { item -> item.categoryId !in blocked && !(parentalEnabled && looksAdult(item.genre, item.name)) },
        )
    }

    // ── Live → VOD suggestion (active playlist only) ───────────────────────────
    /** Busca a melhor faixa VOD (filmes e séries) para um nome de canal ao vivo.
     *  Query curta (<3), categorias ocultas e, com parental ativo, conteúdo
     *  adulto ficam de fora. */
    suspend fun liveVodSuggestion(
        playlistId: String,
        title: String,
    ): VodItem? = withContext(Dispatchers.IO) {
        // Returns null unless the requested playlist id is also the active playlist.
        val playlist = playlists.active()?.takeIf { it.id == playlistId } ?: return@withContext null
        val query = LiveVodMatch.query(title)
        if (query.length < 3) return@withContext null
        val parentalEnabled = settings.parentalEnabled.first()
        val blocked = hiddenCategoryIds.first().toMutableSet()
        if (parentalEnabled) listOf("MOVIE", "SERIES").forEach { kind ->
            catalog.categories(playlist.id, kind).filter { looksAdult(it.name, null) }.forEach { blocked.add(it.id) }
        }
        fun visible(items: List<VodItem>) = items.filter { item ->
            item.categoryId !in blocked && !(parentalEnabled && looksAdult(item.genre, item.name))
        }
        val likePattern = likeContains(query)
        val candidates = mutableListOf<VodItem>()
        // MOVIE is queried before SERIES, so candidates reach choose with movies first, then
        // series.
        listOf("MOVIE", "SERIES").forEach { kind ->
            val pool = catalog.searchVodKind(
                playlistId = playlist.id,
                kind = kind,
                q = likePattern,
                limit = 121,
            )
            // 121 ou mais resultados: busca ampla demais, aborta sem sugestão.
            if (pool.size >= 121) return@withContext null
            candidates += visible(pool.map { it.toModel() })
        }
        LiveVodMatch.choose(title, candidates)
    }

    /** Escapes %, _ and \ so user input matches literally inside a LIKE '%…%' pattern. */
    internal fun likeContains(raw: String): String = buildString(raw.length + 8) {
        raw.forEach {
            when (it) {
                '%', '\\', '_' -> { append('\\'); append(it) }
                else -> append(it)
            }
        }
    }.let { "%${it}%" }

    suspend fun recordSearch(query: String): Unit = withContext(Dispatchers.IO) {
        val clean = query.trim()
        // This uses the same two-character floor as searchVodKind, so shorter queries are never
        // remembered.
        if (clean.length < 2) return@withContext
        // Stored in the search history table that searchHistory, removeSearch and
        // clearSearchHistory read and edit.
        recordSearchQuery(clean)
    }

    /*
     * Wraps the DAOs and a shared OkHttp client for search history, catch-up URLs, Xtream API access
     * and user lists. Database writes run on the IO dispatcher and report failures through Result or
     * thrown exceptions. List observers turn each stored entity into a domain UserList every time the
     * DAO flow emits. Catch-up URLs come either from filling a channel's template or, for Xtream
     * playlists, from the stored server and credentials. Xtream clients are built per call from the
     * shared client and tag every request with its playlist.
     */


    /** Delete one entry. Failures are logged and returned as a failed result. */
    suspend fun removeSearch(query: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { searches.delete(query) }
            .onFailure { Log.e("QRepo", "removeSearch failed", it) }
    }

    suspend fun clearSearchHistory(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { searches.clear() }
            .onFailure { Log.e("QRepo", "clearSearchHistory failed", it) }
    }

    /**
     * Returns null when the channel has no template or it is blank. For example, startMs 90_000
     * and durationMin 30 give {utc} 90 and {utcend} 90 + 1800 = 1890.
     */
    fun timeshiftUrl(channel: Channel, startMs: Long, durationMin: Int): String? {
        val template = channel.catchupSource ?: return null
        if (template.isBlank()) return null
        // Integer division drops any sub-second part of startMs.
        val startSec = startMs / 1_000
        val endSec = startSec + durationMin * 60
        // Each placeholder is replaced wherever it occurs, and a placeholder missing from the
        // template leaves the string unchanged. "{utc}" cannot match inside "{utcend}" because its
        // closing brace differs, so the order of replacement does not matter.
        return template
            .replace("{utc}", startSec.toString())
            .replace("{utcend}", endSec.toString())
            .replace("{start}", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
                .withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(startMs)))
            .replace("{duration}", durationMin.toString())
    }

    /**
     * Returns null if the playlist is not found or any Xtream credential is missing. Playlists of
     * any other type fall back to the channel's own template.
     */
    suspend fun xtreamTimeshiftUrl(channel: Channel, startMs: Long, durationMin: Int): String? {
        val p = playlists.byId(channel.playlistId) ?: return null
        if (p.type != "XTREAM") return timeshiftUrl(channel, startMs, durationMin)
        val server = p.server ?: return null
        val username = p.username ?: return null
        val password = p.password ?: return null
        return XtreamUrls.timeshift(server, username, password, channel.remoteId, startMs, durationMin)
    }

    internal fun xtreamApi(
        server: String,
        userAgent: String?,
        playlistId: String,
        candidate: PlaylistEntity? = null,
    ): XtreamApi {
        // A null or blank user agent keeps the shared client untouched.
        val httpClient = if (userAgent.isNullOrBlank()) http else
            http.newBuilder()
                .addInterceptor(Interceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
                })
                .build()
        // Retrofit rejects a base URL without a trailing slash, so one is added when it is
        // missing.
        val baseUrl = XtreamUrls.playerApi(server).let { if (it.endsWith("/")) it else "$it/" }
        // The tagging interceptor is added after any User-Agent interceptor. Later interceptors
        // can read the playlist id through request.tag(String::class.java).
        val client = PlaylistRouting.innermost(
            httpClient.newBuilder().addInterceptor(Interceptor { chain ->
                // Attaches the playlist to each outgoing request.
                val builder = chain.request().newBuilder().tag(String::class.java, playlistId)
                // The candidate entity is attached only when the caller supplies one, so requests
                // made without it carry just the id tag.
                if (candidate != null) builder.tag(PlaylistEntity::class.java, candidate)
                chain.proceed(builder.build())
            }),
        ).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(
                json.asConverterFactory(
                    "application/json".toMediaType(),
                ),
            )
            .build()
            .create(XtreamApi::class.java)
    }

    /**
     * Runs a blocking call on the caller's thread. A non-2xx status or a null body throws
     * IllegalStateException, and use closes the response on every path.
     */
    internal fun download(url: String, userAgent: String?): String {
        val request = Request.Builder().url(url).apply {
            // A blank or null agent falls back to the fixed default, so every request sends a
            // User-Agent header.
            if (!userAgent.isNullOrBlank()) header("User-Agent", userAgent)
            else header("User-Agent", "Q/1.0")
        }.build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} retrieving catalogue")
            response.body?.string() ?: throw IllegalStateException("Empty body")
        }
    }

    /* ---------- My lists ---------- */

    fun observeUserLists(kind: String): Flow<List<UserList>> =
        lists.observeLists(kind).map { entities ->
            entities.map { entity ->
                UserList(
                    id = entity.id,
                    name = entity.name,
                    kind = MediaKind.valueOf(entity.kind),
                    createdAt = entity.createdAt,
                )
            }
        }

    /**
     * Maps entities the same way as observeUserLists but without filtering by kind.
     * MediaKind.valueOf throws if a stored kind matches no enum constant.
     */
    fun observeAllUserLists(): Flow<List<UserList>> =
        lists.observeAllLists().map { entities ->
            entities.map { entity ->
                UserList(
                    id = entity.id,
                    name = entity.name,
                    kind = MediaKind.valueOf(entity.kind),
                    createdAt = entity.createdAt,
                )
            }
        }

    /**
     * Returns the new id so the caller can refer to the list before the observing flows emit it.
     */
    suspend fun createUserList(name: String, kind: MediaKind): String = withContext(Dispatchers.IO) {
        val id = java.util.UUID.randomUUID().toString()
        // The name is trimmed, and an all-blank name such as "  " is stored as "List". Each call
        // uses a fresh random UUID, so this upsert adds a new row.
        lists.upsertList(
            UserListEntity(
                id = id,
                name = name.trim().ifBlank { "List" },
                kind = kind.name,
                createdAt = System.currentTimeMillis(),
            ),
        )
        id
    }


    /*
     * Wraps playlist, EPG, preference and user-list DAOs so that every call runs on Dispatchers.IO.
     * Most methods hand their work to a single DAO call or helper. The main path is the Xtream
     * short-EPG fill. It checks that the active playlist has credentials and fetches listings for many
     * channels in parallel. It keeps only programmes that overlap a 36-hour window, decodes their
     * text, stores the rows in the EPG store and returns them grouped by channel. The companion object
     * builds the HTTP client with custom DNS and timeouts.
     */


    suspend fun deleteUserList(id: String) = withContext(Dispatchers.IO) {
        // Items are cleared before the list row itself is deleted.
        lists.clearItems(id)
        lists.deleteList(id)
    }

    suspend fun addToList(listId: String, itemId: String) = withContext(Dispatchers.IO) {
        // The current wall-clock time is stored as the moment the item was added.
        lists.addItem(UserListItemEntity(listId, itemId, System.currentTimeMillis()))
    }

    suspend fun removeFromList(listId: String, itemId: String) = withContext(Dispatchers.IO) {
        lists.removeItem(listId, itemId)
    }

    /** EPG rows for [channel] within [windowHours] around [now], capped at [limit] rows. */
    suspend fun programmesForChannel(
        channel: Channel,
        windowHours: Int,
        now: Long = System.currentTimeMillis(),
        limit: Int = 200
    ): List<Programme> = withContext(Dispatchers.IO) {
        // The helper takes now before windowHours, so the argument order differs from this
        // method's parameters.
        loadProgrammesForChannel(channel, now, windowHours, limit)
    }

    /**
     * Fetches the Xtream short EPG for up to 24 channels that have a [Channel.remoteId], for the next
     * 36 hours. Results are also stored in the EPG DB.
     */
    suspend fun fillXtreamShortEpg(channels: List<Channel>): Map<String, List<Programme>> =
        withContext(Dispatchers.IO) {
            // Any missing piece returns an empty map: no active playlist, a type other than
            // XTREAM, or a null server, username or password.
            val ent = playlists.active() ?: return@withContext emptyMap()
            if (ent.type != "XTREAM") return@withContext emptyMap()
            val server = ent.server ?: return@withContext emptyMap()
            val user = ent.username ?: return@withContext emptyMap()
            val pass = ent.password ?: return@withContext emptyMap()
            // Blank remoteIds are dropped before the cap, so the limit of 24 counts only channels
            // that can be queried.
            val targets = channels
                .filter { it.remoteId.isNotBlank() }
                .take(24)
            if (targets.isEmpty()) return@withContext emptyMap()
            val api = xtreamApi(server, ent.userAgent, ent.id)
            val start = System.currentTimeMillis()
            // 36 h × 3,600,000 ms gives a window end 129,600,000 ms after start.
            val end = start + 36L * 60L * 60L * 1000L
            val agg = mutableMapOf<String, List<Programme>>()
            val allProgs = mutableListOf<Programme>()
            // All requests start before any is awaited. agg and allProgs are changed only in the
            // awaiting loop, so the concurrent tasks never share them.
            coroutineScope {
                targets
                    .map { ch ->
                        async {
                            // A failed request or parse gives that channel an empty list and
                            // leaves the other channels untouched.
                            val rows = runCatching {
                                val listings = api.shortEpg(
                                    username = user,
                                    password = pass,
                                    id = ch.remoteId,
                                    limit = 96,
                                )
                                listings.epg_listings.mapNotNull { e ->
                                    val st = e.start_timestamp?.toLongOrNull()?.times(1000L) ?: return@mapNotNull null
                                    val en = e.stop_timestamp?.toLongOrNull()?.times(1000L) ?: return@mapNotNull null
                                    // Overlap test: with start at 0 and end at 36 h, a show from
                                    // −1 h to +0.5 h is kept, while one ending at −0.1 h or of
                                    // zero length is dropped.
                                    if (en <= st || en < start || st > end) return@mapNotNull null
                                    Programme(
                                        id = "${ch.id}-$st",
                                        channelTvgId = ch.tvgId ?: ch.remoteId,
                                        channelId = ch.id,
                                        title = decodeXtreamText(e.title),
                                        description = decodeXtreamText(e.description),
                                        startMs = st,
                                        endMs = en,
                                        playlistId = ent.id,
                                    )
                                }.orEmpty()
                            }.getOrNull().orEmpty()
                            ch.id to rows
                        }
                    }
                    .forEach { d ->
                        val (cid, rows) = d.await()
                        // Channels with no rows are left out of the returned map.
                        if (rows.isEmpty()) return@forEach
                        agg[cid] = rows.sortedBy { it.startMs }
                        allProgs.addAll(rows)
                    }
            }
            if (allProgs.isEmpty()) return@withContext agg
            // A failed store is ignored, and the fetched rows are still returned.
            runCatching { epg.upsert(allProgs.map { EpgEntity(it.id, it.channelTvgId, it.channelId, it.playlistId, it.title, it.description, it.startMs, it.endMs) }) }
            agg
        }

    // Xtream EPG text may be Base64: use the decoded text only when it looks like readable text.
    internal fun decodeXtreamText(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // Input that is not valid Base64 comes back as the trimmed raw text.
        val decoded = runCatching {
            String(Base64.getDecoder().decode(s), Charsets.UTF_8).trim()
        }.getOrNull() ?: return s
        // Plain titles can also be valid Base64, so the decoded text is kept only if it has a
        // letter, is 2–180 chars long and has no codes 0–8.
        if (decoded.none { it.isLetter() }) return s
        if (decoded.length !in 2..180) return s
        if (decoded.any { it.code in 0..8 }) return s
        return decoded
    }

    /** EPG rows per channel between [startMs] and [endMs]. */
    suspend fun programmesForChannels(
        list: List<Channel>,
        startMs: Long,
        endMs: Long,
        aliasFallback: Boolean = true
    ): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        loadProgrammesForChannels(list, startMs, endMs, aliasFallback)
    }

    /** Distinct category ids from the active playlist's LIVE zap history. */
    suspend fun usedLiveCategoryIds(): List<String> = withContext(Dispatchers.IO) {
        val ent = playlists.active() ?: return@withContext emptyList()
        // Only the first emission of the zap flow is read, capped at 40 entries; null category ids
        // are dropped and duplicates collapse in order of first appearance.
        prefs.observeZaps(ent.id, "LIVE", 40).first().mapNotNull { it.categoryId }.distinct()
    }


    /*
     * Nested value types for bulk My List saves, with a three-way outcome, a snapshot pairing entries
     * with playlist state, a restore ticket holding two backups, and progress with an epoch.
     */


    data class MyListBulkEntry(
        val id: String,
        val label: String,
        val saved: Boolean,
    )


    data class MyListBulkSnapshot(
        val playlistId: String,
        val profileId: String,
        val mode: String,
        internal val source: String,
        internal val hidden: Set<String>,
        internal val pin: Boolean,
        internal val scope: LibraryScope,
        val entries: List<MyListBulkEntry>,
        internal val channelCategories: Map<String, String>,
        internal val categories: List<Category>,
    ) {
        /**
         * Body properties sit outside equals, hashCode and copy, so copy() yields a fresh random
         * token and an unclaimed flag.
         */
        val token: String = UUID.randomUUID().toString()
        internal val claimed = AtomicBoolean(false)
    }

    /**
     * Only this module can construct a ticket; as a plain class, tickets compare by identity.
     */
    class MyListRestoreTicket internal constructor(
        val playlistId: String,
        val profileId: String,
        internal val sourceIdentity: String,
        internal val original: MyListBackup,
        val attached: MyListBackup,
    )

    data class PreparedProgress(
        val saved: ContinueItem?,
        val epoch: Long,
        val reset: Boolean,
    )

    /*
     * Declares value types nested in QRepository: a private record of reorder inputs, a search result
     * bundle that splits VOD items by kind when read, and a visibility record.
     */


    /**
     * Being a data class, equality compares all fourteen fields, and the lists rows, membership,
     * used and visible compare in order.
     */
    internal data class ReorderCapture(
        val playlistId: String,
        val profileId: String,
        val source: String,
        val scope: LibraryScope,
        val hidden: Set<String>,
        val locked: Set<String>,
        val pin: Boolean,
        val categories: List<Category>,
        val rows: List<Any>,
        val membership: List<Any>,
        val pinned: Set<String>,
        val sort: String?,
        val used: List<String>,
        val visible: List<String>,
    )

    data class SearchBundle(
        val channels: List<Channel> = emptyList(),
        val vod: List<VodItem> = emptyList(),
        val programmes: List<Programme> = emptyList(),
        val programmeChannels: Map<String, Channel> = emptyMap(),
    ) {
        /**
         * Both getters refilter vod on every access, returning a new list each time. Items of any
         * other kind appear in neither.
         */
        val movies get() = vod.filter { it.kind == MediaKind.MOVIE }
        val series get() = vod.filter { it.kind == MediaKind.SERIES }
    }

    /**
     * Here playlistId may be null, unlike ReorderCapture's.
     */
    data class Visibility(
        val playlistId: String?,
        val excluded: Set<String>,
        val pinOn: Boolean,
    )

    /** The VOD categories the movies/series grid holds (VodViewModel writes them); leaving the catalogue trims them. */
    val vodCategories = MutableStateFlow<List<Category>>(emptyList())
    fun replaceVodCategoriesForTest(categories: List<Category>) { vodCategories.value = categories }
    /** Replaces the held VOD lists ([lastVod]) with [items], held per playlist and kind. */
    fun replaceVodItemsForTest(items: List<VodItem>) {
        lastVod.clear(); items.groupBy { "${it.playlistId}|${it.kind.name}" }.forEach { (key, held) -> lastVod[key] = held }
    }
}

/*
 * Acts as the data layer over the Room database, the settings store and the catalogue and library
 * DAOs, and exposes flows for the UI to collect. Catalogue loads report through setProgress, which
 * merges partial counts into one progress value and derives the status line from that same value,
 * so the two flows never disagree. Favourite and personal-category flows are rebuilt from the
 * current library scope with flatMapLatest, which drops the old scope's query when the scope
 * changes. Continue-watching rows are rebuilt on the IO dispatcher whenever the active playlist or
 * the progress rows change, and holdVod keeps the last accepted VOD list for each key.
 */
package tv.q.player.data.repo

import androidx.room.InvalidationTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import tv.q.player.data.epg.CatalogHold
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import java.util.concurrent.ConcurrentHashMap

class QRepository(
    private val db: QDatabase,
    private val settings: SettingsStore,
    private val catalog: CatalogDao,
    private val library: LibraryDao,
) {

    /** While set, catalogue loads don't publish progress. */
    @Volatile
    private var quietLoad = false

    /** EPG loader status. */
    val epgStatus: StateFlow<String>

    private val _loadStatus: MutableStateFlow<String>

    /** Catalogue status line (phase + counts), derived from the load progress. */
    val loadStatus: StateFlow<String>

    private val _catalogProgress: MutableStateFlow<CatalogProgress>

    /** Catalogue load progress: the phase and the per-kind counts. */
    val catalogProgress: StateFlow<CatalogProgress>

    val cachedNowNext: StateFlow<Map<String, NowNext>>

    val epgRevision: StateFlow<Long>

    val playlistList: Flow<List<Playlist>>

    val activePlaylist: Flow<Playlist>

    val libraryScope: Flow<LibraryScope>

    val favouriteTvCategories: Flow<List<Category>> by lazy { personalCategories() }

    val watchById: Flow<Map<String, ContinueItem>>

    val rawHiddenCategoryIds: Flow<Set<String>>

    val lockedCategoryIds: Flow<Set<String>>

    val hiddenCategoryIds: Flow<Set<String>>

    val pinnedCategoryIds: Flow<Set<String>>

    val categoryVisibility: StateFlow<Visibility?>

    val channelLogoUrls: Flow<List<String>>

    private var lastLiveCats: List<Category>? = null

    /** Last accepted VOD list per key. */
    private val lastVod = ConcurrentHashMap<String, List<VodItem>>()

    val liveCategories: Flow<List<Category>>

    val visibleLiveCategories: Flow<List<Category>>

    val recentZaps: Flow<List<Channel>>

    /** Stored category hides. */
    val hiddenCategories: Flow<List<CategoryPrefEntity>>

    val movieCategories: Flow<List<Category>>

    val seriesCategories: Flow<List<Category>>

    private fun setProgress(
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
            (ids + channels.map { it.id }).distinct()
        }

    private fun personalCategories(): Flow<List<Category>> =
        libraryScope.flatMapLatest { scope -> personalCategoriesIn(scope) }

    /**
     * Favourite channels for the current library scope, optionally limited to one
     * group or to individually favourited channels.
     */
    private fun effectiveFavouriteChannels(group: String? = null, individualOnly: Boolean = false): Flow<List<Channel>> =
        libraryScope.flatMapLatest { scope -> favouriteChannels(scope, group, individualOnly) }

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
            val observer = object : InvalidationTracker.Observer(arrayOf("vod", "categories")) {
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
                emit(withContext(Dispatchers.IO) { continueArtworkRows(rows, playlist) })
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
    private fun holdVod(key: String, playlistId: String, incoming: List<VodItem>): List<VodItem> {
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
        ) { live, movies, series -> live + movies + series }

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
            categories.filter { it.id !in hidden && !(parentalOn && it.isAdult) }
        }
}

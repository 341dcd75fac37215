/*
 * Holds the state of a TV guide as StateFlows: its categories, the selected category's channels
 * and the programme grid over the look-ahead window. The shared guide keeps its lists in the
 * process-wide GuideEpgHold and follows the active playlist; the personal guide (readOnly) shows
 * My List's favourites of the library scope in a cache of its own. Every change of channels,
 * window or guide revision starts a grid load through GuideGridLoader.
 */
package tv.q.player.ui.guide

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

@OptIn(ExperimentalCoroutinesApi::class)
class GuideViewModel(
    val repo: QRepository,
    private val settings: SettingsStore,
    private val desk: GuideDesk,
    readOnly: Boolean = false,
) : ViewModel() {

    /** The personal guide of My List's favourites: read-only, on a cache of its own. */
    val personal: Boolean = readOnly

    /** Shared guide: the process-wide hold; personal guide: a private one. */
    val hold: GuideEpgCache = if (personal) GuideEpgCache() else GuideEpgHold

    /** The selected category id; the shared guide opens where GuideWatchLand lands it. */
    val categoryId = MutableStateFlow(
        if (personal) PersonalGuidePolicy.retain(desk.ui.value.categoryId, emptyList(), groupsReady = false)
        else GuideWatchLand.viewModelCategory(
            desk.playingCategory(),
            desk.ui.value.categoryId,
            desk.ui.value.fromHub,
            hold.snapshot()?.categoryId,
            desk.ui.value.explicitCategory,
        )
    )

    /** Personal guide: the category bar slot, the groups of the scope and whether they are read. */
    val personalSlot = MutableStateFlow(1)
    val personalGroups = MutableStateFlow<List<Category>>(emptyList())
    val personalGroupsReady = MutableStateFlow(false)
    var personalIdentity: Pair<String, String>? = null
    val personalChannelScope = MutableStateFlow<LibraryScope?>(null)

    /** Playlist the grid is loaded for. */
    var sourceId: String? = null

    /** Channels of the selected category, as the hold keeps them. */
    val heldChannels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = heldChannels.asStateFlow()

    val _grid = MutableStateFlow<Map<String, List<Programme>>>(emptyMap())
    val grid: StateFlow<Map<String, List<Programme>>> = _grid.asStateFlow()
    var gridWindow: GuideGridWindow? = null
    var prefetchJob: Job? = null
    private var loadContext: GuideLoadContext? = null

    /** Look-ahead window in hours (24 h / 5 days / 7 days). */
    val windowHours: StateFlow<Int> = settings.epgWindowHours.stateIn(viewModelScope, SharingStarted.Eagerly, 24)

    val categories: StateFlow<List<Category>> = GuideCategoryFlow(
        if (personal) combine(repo.libraryScope, repo.liveCategories) { scope, rows -> PersonalGuidePolicy.categories(scope, rows) }
        else repo.visibleLiveCategories,
        this,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, if (personal) emptyList() else hold.holdCategories(emptyList()))

    val gridLoader = GuideGridLoader(
        viewModelScope,
        query = { list: List<Channel>, start: Long, end: Long, exact: Boolean -> repo.programmesForChannels(list, start, end, exact) },
        publish = { request: GuideLoadContext, rows: Map<String, List<Programme>>, start: Long, end: Long ->
            _grid.value = GuideGridMerge.merge(_grid.value, rows, start, end, request.playlistId)
            hold.put(GuideEpgSnapshot(request.categoryId, request.window, _grid.value, heldChannels.value, request.playlistId))
        },
        isCurrent = { request: GuideLoadContext -> request == loadContext },
    )

    init {
        if (!personal) viewModelScope.launch { repo.activePlaylist.collect(PlaylistSourceCollector(this@GuideViewModel)) }
        viewModelScope.launch { categoryId.collectLatest { GuideChannelsObserver(this@GuideViewModel).observe(it) } }
        viewModelScope.launch {
            combine(heldChannels, windowHours, repo.epgRevision) { list, _, _ -> list }.collectLatest { list ->
                CategoryNowNextMerger(this@GuideViewModel).merge(list)
                load()
            }
        }
        // A later landing request on the desk (a category opened from outside) moves the guide.
        viewModelScope.launch {
            desk.ui.drop(1).collect { ui ->
                if (ui.explicitCategory || !ui.fromHub) setCategory(ui.categoryId)
            }
        }
    }

    fun setCategory(id: String) {
        categoryId.value = if (personal) PersonalGuidePolicy.retain(id, personalGroups.value, personalGroupsReady.value) else id
    }

    fun setWindow(hours: Int) {
        if (personal) return
        viewModelScope.launch { settings.setEpgWindowHours(hours) }
    }

    /** Fetches the guide again for the playlist on screen. */
    fun refresh() {
        viewModelScope.launch { repo.refreshEpg(sourceId, windowHours.value) }
    }

    /** Loads the grid around the channel at [aroundIndex], first the span from [viewStartMs]. */
    fun load(aroundIndex: Int = 0, viewStartMs: Long = System.currentTimeMillis()) {
        val list = heldChannels.value
        val playlistId = sourceId ?: list.firstOrNull()?.playlistId ?: return
        val start = EpgMath.originMs(System.currentTimeMillis())
        val window = GuideGridWindow(start, start + EpgMath.slotCount(windowHours.value) * EpgMath.SLOT_MS, repo.epgRevision.value)
        if (GuideGridLoad.resetRequired(gridWindow, window)) {
            _grid.value = emptyMap()
            gridWindow = window
        }
        // A category held from an earlier visit paints at once; the loader fills the gaps.
        hold.take(categoryId.value, window)?.let { cached -> _grid.value = _grid.value + cached }
        val request = GuideLoadContext(playlistId, categoryId.value, window)
        loadContext = request
        gridLoader.load(request, list, aroundIndex, viewStartMs)
    }

    /** Warms the hold for the categories beside the selected one in [categoryIds]. */
    fun prefetchNeighbors(categoryIds: List<String>) {
        val window = gridWindow ?: return
        if (personal) return
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch {
            for (nid in GuideGridLoad.neighborIds(categoryIds, categoryId.value)) {
                if (hold.take(nid, window) != null) continue
                val list = withTimeoutOrNull(2_000) { PrefetchChannels(this@GuideViewModel, nid)(this) } ?: continue
                val fast = GuideGridLoad.fastSlice(list, 0)
                val rows = PrefetchNext(this@GuideViewModel, fast, window.startMs, GuideGridLoad.fastEndMs(window.startMs, window.endMs))()
                hold.put(GuideEpgSnapshot(nid, window, rows, list))
            }
        }
    }
}

/*
 * Lays out the My List page with a floating mini preview pinned to its top-left corner. One
 * MyListMiniBinding is shared by both: the page receives it, and the overlay reads its covered and
 * highlighted flags and sends clicks to its onClick. The channel shown comes from the playback
 * session's preview flow, collected with lifecycle awareness.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.browse.MiniPreview


import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavStateSaver
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.browse.toPlay
import tv.q.player.data.library.LibraryScope
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.withTimeoutOrNull
import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.NavPoster
import tv.q.player.ui.nav.Dpad
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderLane
import tv.q.player.player.RecordingFile
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * Navigation callbacks pass straight through to MyListPage; category and media-kind selection
 * default to no-ops so callers may omit them, and the four services default to Koin injection.
 */
@Composable
fun MyListScreen(
    onHub: (Hub) -> Unit,
    onOpenVod: (String) -> Unit,
    onOpenSeries: (String) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onFavGuide: () -> Unit,
    repository: QRepository = koinInject(),
    store: SettingsStore = koinInject(),
    session: PlaybackSession = koinInject(),
    manager: RecordingManager = koinInject(),
    onCategory: (Category) -> Unit = {},
    onKind: (MediaKind) -> Unit = {},
) {
    // remember keeps a single binding across recompositions, so the page and the overlay refer to
    // the same object; creating it inline would replace it on every recomposition.
    val binding = remember { MyListMiniBinding() }

    // The channel the mini preview shows; session.lastLive fills in while the
    // preview has none.
    val preview by session.preview.collectAsStateWithLifecycle()
    val channel = preview.channel
    val displayChannel = channel ?: session.lastLive

    // Box draws children in order, so the overlay sits above the page unless its zIndex lowers it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // repository, store, session and manager are passed by position, so their order must match
        // MyListPage's parameters.
        MyListPage(
            onHub = onHub,
            onOpenVod = onOpenVod,
            onOpenSeries = onOpenSeries,
            onPlay = onPlay,
            onGuide = onFavGuide,
            repository,
            store,
            session,
            manager,
            onCategory,
            onKind,
            mini = binding,
        )
        // Mini preview over the page; zIndex(-1f) drops it below the page
        // content while it is covered.
        Box(
            modifier = Modifier
                .width(MiniPreviewWidth)
                .height(MiniPreviewHeight)
                .padding(start = 12.dp, top = 4.dp, end = 8.dp)
                .zIndex(if (binding.covered) -1f else 1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Clicks are ignored while the page covers the mini.
            val onMiniClick = remember { { if (!binding.covered) binding.onClick() } }
            // nextUp is always an empty NowNext, so the mini preview gets no now/next programme
            // data from this screen.
            MiniPreview(
                session = session,
                channel = displayChannel,
                nowNext = NowNext(null, null),
                onClick = onMiniClick,
                highlighted = binding.highlighted,
            )
        }
    }
}

/*
 * Builds the "My Q" library page for a TV player. Flows from the repository, the settings store,
 * the playback session and the recording manager are collected, and nothing shows until every
 * source matches the active playlist and profile. The results are filtered into sections for
 * channels, TV groups, movies, series and recordings. Each section becomes a list of ids, the
 * leading action ids first, that drives a D-pad `TvNavFrame`, scroll-following, now/next polling
 * for visible channels, and picker and context-menu overlays. Shared move/capture state gates hub
 * switching, back handling, key tracking and selection throughout.
 */
/**
 * Callbacks send every user choice outward. `mini` receives the highlight, cover and click state
 * for the mini preview after each composition.
 */
@Composable
private fun MyListPage(
    onHub: (Hub) -> Unit,
    onOpenVod: (String) -> Unit,
    onOpenSeries: (String) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onGuide: () -> Unit,
    repo: QRepository,
    settings: SettingsStore,
    session: PlaybackSession,
    recordings: RecordingManager,
    onCategory: (Category) -> Unit,
    onBrowse: (MediaKind) -> Unit,
    mini: MyListMiniBinding,
) {
    val q = LocalQ.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Initial values of null, or an empty profile id, mark a source as not yet loaded, which
    // `ready` needs in order to tell loading apart from an empty result.
    val activePlaylist by repo.activePlaylist.collectAsStateWithLifecycle(null)
    val profileId by settings.activeProfileId.collectAsStateWithLifecycle("")
    val libraryScope by repo.libraryScope.collectAsStateWithLifecycle(null)
    // `keyed` on playlist id and profile throws away the remembered flow and its collector whenever
    // either one changes, so `observeVod` is called again; `remember(repo)` alone would keep the
    // old flow. Each new key starts at null, which drops `ready` until fresh data arrives.
    val favMovies by keyed(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeVod("MOVIE", "FAV") }.collectAsStateWithLifecycle(null)
    }
    val favSeries by keyed(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeVod("SERIES", "FAV") }.collectAsStateWithLifecycle(null)
    }
    val favChannels by keyed(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeLiveChannels("FAV") }.collectAsStateWithLifecycle(null)
    }
    // The category lists are keyed only by playlist, while favourite categories and hidden ids
    // below are keyed by the profile as well.
    val liveCategories by keyed(activePlaylist?.id) { repo.liveCategories.collectAsStateWithLifecycle(null) }
    val movieCategories by keyed(activePlaylist?.id) { repo.movieCategories.collectAsStateWithLifecycle(null) }
    val seriesCategories by keyed(activePlaylist?.id) { repo.seriesCategories.collectAsStateWithLifecycle(null) }
    val favouriteTvCategories by keyed(activePlaylist?.id, profileId) {
        repo.favouriteTvCategories.collectAsStateWithLifecycle(null)
    }
    val hiddenIds by keyed(activePlaylist?.id, profileId) {
        repo.hiddenCategoryIds.collectAsStateWithLifecycle(null)
    }
    val parentalEnabled by settings.parentalEnabled.collectAsStateWithLifecycle(null)
    // A null hidden set or parental flag counts as empty or off for filtering, but `ready` still
    // waits for the real value.
    val hidden = hiddenIds ?: emptySet()
    val parental = parentalEnabled == true
    val recordingFiles by recordings.recordings.collectAsStateWithLifecycle()
    // A scan is requested once each time this page enters composition.
    LaunchedEffect(Unit) { recordings.requestScan() }
    val preview by session.preview.collectAsStateWithLifecycle()
    // The channel in the session's preview wins over its last live channel; this value drives the
    // mini highlight and `openLive`.
    val watching = preview.channel ?: session.lastLive
    val activeId = activePlaylist?.id
    // Rows are only shown once every source belongs to the active playlist and profile.
    val ready = activeId != null && profileId.isNotBlank() &&
        libraryScope?.playlistId == activeId && libraryScope?.profileId == profileId &&
        hiddenIds != null && parentalEnabled != null &&
        liveCategories != null && movieCategories != null && seriesCategories != null &&
        favouriteTvCategories != null && favMovies != null && favSeries != null && favChannels != null
    val scopeKey = MyListScopeKey(activeId ?: "", profileId)
    // Reset to false whenever the playlist or profile changes.
    var savedExpanded by remember(activeId, profileId) { mutableStateOf(false) }
    val visibleRows = MyListSections.visibleRows(savedExpanded, true)
    // The session hold tagged "mylist" lasts while the page is composed; `onDispose` releases it
    // when the page leaves or the session instance changes.
    DisposableEffect(session) {
        session.acquire("mylist")
        onDispose { session.releaseOwner("mylist") }
    }
    // The remember keys list every input of the filter, so the list is rebuilt whenever any of
    // them changes. The active id is passed only once `ready` is true, and null before that.
    val movies = remember(favMovies, activeId, ready, movieCategories, hidden, parental) {
        MyListContent.vod(
            favMovies ?: emptyList(), if (ready) activeId else null, MediaKind.MOVIE,
            movieCategories ?: emptyList(), hidden, parental,
        )
    }
    val series = remember(favSeries, activeId, ready, seriesCategories, hidden, parental) {
        MyListContent.vod(
            favSeries ?: emptyList(), if (ready) activeId else null, MediaKind.SERIES,
            seriesCategories ?: emptyList(), hidden, parental,
        )
    }
    val channels = remember(favChannels, activeId, ready, hidden, parental) {
        MyListContent.tv(favChannels ?: emptyList(), if (ready) activeId else null, hidden, parental)
    }
    // All three category kinds are joined in order (live, then movie, then series) for adult
    // detection and visibility filtering.
    val allCategories = remember(liveCategories, movieCategories, seriesCategories) {
        (liveCategories ?: emptyList()) + (movieCategories ?: emptyList()) + (seriesCategories ?: emptyList())
    }
    // Adult ids are computed only with parental control on; when it is off the set is empty, so no
    // category is excluded on that ground. `LinkedHashSet` keeps category order.
    val adultCategoryIds = remember(parental, allCategories) {
        if (parental) {
            allCategories.filter { looksAdult(it.name, null) }.mapTo(LinkedHashSet()) { it.id }
        } else {
            emptySet()
        }
    }
    // Hidden ids and adult ids both go into `MyListPolicy.categories`, which receives the active
    // id only once ready.
    val visibleCategories = remember(allCategories, activeId, ready, hidden, adultCategoryIds) {
        MyListPolicy.categories(allCategories, if (ready) activeId else null, hidden, adultCategoryIds, false)
    }
    // A `HashSet` gives constant-time `contains` for the group filter below.
    val visibleCategoryIds = remember(visibleCategories) { visibleCategories.mapTo(HashSet()) { it.id } }
    // A favourite TV category survives only if it belongs to the active playlist, is LIVE, passed
    // the visibility filter and is listed in the library scope's `tvCategoryIds`. For example, a
    // favourite that is also hidden is absent from `visibleCategoryIds` and is dropped.
    val groups = remember(favouriteTvCategories, activeId, visibleCategoryIds, libraryScope) {
        (favouriteTvCategories ?: emptyList()).filter {
            it.playlistId == activeId && it.kind == MediaKind.LIVE && visibleCategoryIds.contains(it.id) &&
                (libraryScope?.tvCategoryIds ?: emptyList()).contains(it.id)
        }
    }
    // `moving` holds the active move session. `capturingMove` marks a capture in progress, and
    // `captureJob` lets it be cancelled.
    val movingState = remember { mutableStateOf<MyListMoveSession?>(null) }
    var moving by movingState
    val capturingState = remember { mutableStateOf(false) }
    var capturingMove by capturingState
    val pendingMoveRowState = remember(activeId, profileId) { mutableStateOf<Int?>(null) }
    var pendingMoveRow by pendingMoveRowState
    val captureJobState = remember { mutableStateOf<Job?>(null) }
    var captureJob by captureJobState
    val moveKeysState = remember { mutableStateOf(MyListMoveKeys()) }
    var moveKeys by moveKeysState
    // Key codes whose DOWN was tracked are kept here so that the matching UP is handled by the
    // same key filter.
    val movePressed = remember { mutableSetOf<Int>() }
    // Set when the environment changes under an uncommitted move; the effect further down resets
    // focus and clears the flag.
    var moveInvalidated by remember { mutableStateOf(false) }

    // True while a move or capture is in progress; both key filters read it to decide which keys
    // they take.
    fun ownsActions(): Boolean = moving != null || capturingMove

    // Hub switching is refused during a move or capture, so the page is never left mid-move.
    fun guardedHub(hub: Hub) {
        if (moving != null || capturingMove) return
        onHub(hub)
    }

    // Every input that decides row contents goes into this list. List equality compares element by
    // element, so a change to any one input makes it unequal and restarts the effect keyed on it.
    val environment = listOf(
        activeId, profileId, activePlaylist, libraryScope, favMovies, favSeries, favChannels,
        favouriteTvCategories, hiddenIds, parentalEnabled, liveCategories, movieCategories, seriesCategories, ready,
    )
    val latestEnvironment = rememberUpdatedState(environment)
    val currentEnvironment by latestEnvironment
    val baseIds = remember(channels, groups, movies, series) {
        listOf(channels.map { it.id }, groups.map { it.id }, movies.map { it.id }, series.map { it.id })
    }
    val latestBaseIds = rememberUpdatedState(baseIds)
    val currentBaseIds by latestBaseIds
    // An uncommitted move whose recorded environment no longer matches is dropped and flagged; a
    // committing move is kept so its write is not abandoned.
    LaunchedEffect(environment) {
        if (moving != null && moving?.committing != true && moving?.environment != environment) {
            moveInvalidated = true
            moving = null
        }
    }
    // Holds row orders tagged with the environment they were made for; they are applied only while
    // that environment still equals the current one.
    val projectionState = remember { mutableStateOf<MyListProjection?>(null) }
    var projection by projectionState
    // A move session is shown only if it is not showing a readback, is committing or still matches
    // the environment, and its snapshot belongs to the current playlist and profile.
    val shownSession = moving?.takeIf {
        !it.showingReadback && (it.committing || it.environment == environment) &&
            it.snapshot.playlistId == activeId && it.snapshot.profileId == profileId
    }

    // A live move session for this row takes precedence, then the matching projection row, and
    // otherwise the items come back unchanged. The result follows the order list, so ids missing
    // from `items` and items missing from the order are both dropped. Example: items A,B,C with
    // order C,A,X gives C,A.
    fun <T> previewRow(row: Int, items: List<T>, id: (T) -> String): List<T> {
        val order = shownSession?.takeIf { it.row == row }?.draft?.orderedIds
            ?: projection?.takeIf { it.row == row && it.environment == environment }?.readback?.ids
            ?: return items
        val byId = items.associateBy(id)
        return order.mapNotNull { byId[it] }
    }

    // Row numbers 0 to 3 here match the section numbers that `visibleRows` uses: channels, groups,
    // movies, series.
    val previewChannels = remember(channels, shownSession, projection, environment) {
        previewRow(0, channels) { it.id }
    }
    val previewGroups = remember(groups, shownSession, projection, environment) {
        previewRow(1, groups) { it.id }
    }
    val previewMovies = remember(movies, shownSession, projection, environment) {
        previewRow(2, movies) { it.id }
    }
    val previewSeries = remember(series, shownSession, projection, environment) {
        previewRow(3, series) { it.id }
    }
    // The flag is true when this section is being moved or has a move pending.
    val channelItems = remember(previewChannels, moving?.row, pendingMoveRow) {
        MyListPreview.items(previewChannels, moving?.row == 0 || pendingMoveRow == 0)
    }
    val movieItems = remember(previewMovies, moving?.row, pendingMoveRow) {
        MyListPreview.items(previewMovies, moving?.row == 2 || pendingMoveRow == 2)
    }
    val seriesItems = remember(previewSeries, moving?.row, pendingMoveRow) {
        MyListPreview.items(previewSeries, moving?.row == 3 || pendingMoveRow == 3)
    }
    // Ids of the four sections as shown after reordering, in the same 0 to 3 order.
    val previewIds = remember(previewChannels, previewGroups, previewMovies, previewSeries) {
        listOf(
            previewChannels.map { it.id }, previewGroups.map { it.id },
            previewMovies.map { it.id }, previewSeries.map { it.id },
        )
    }
    val latestPreviewIds = rememberUpdatedState(previewIds)
    val currentPreviewIds by latestPreviewIds

    // While not ready, only the title, hub row and a status line are drawn, with a one-row
    // placeholder layout. The early return keeps the saved nav state, row ids and effects below
    // from running on partial data.
    if (!ready) {
        // The mini binding is cleared after each composition, so the preview is neither
        // highlighted nor clickable while loading.
        SideEffect {
            mini.highlighted = false
            mini.covered = false
            mini.onClick = {}
        }
        // Enabled only during a move or capture: Back cancels the capture job and drops any move
        // that is not committing.
        BackHandler(moving != null || capturingMove) {
            if (capturingMove) {
                captureJob?.cancel()
                capturingMove = false
            }
            if (moving?.committing != true) moving = null
        }
        // Starts on the hub pane at MyList's position in `Hub.bar`.
        var waitingNav by remember { mutableStateOf(NavState(NavPane.Hub, Hub.bar.indexOf(Hub.MyList))) }
        // `listOf(1)` sits where the ready layout passes `rowCounts`, giving one content row of
        // one item.
        val layout = NavLayout(NavLayout.Kind.Home, Hub.bar.size, 0, 0, listOf(1), 0, false)
        TvNavFrame(
            layout,
            waitingNav,
            { waitingNav = clamp(it, layout) },
            {
                // Only hub selections act here; a selection on the content pane does nothing while
                // loading.
                if (waitingNav.pane == NavPane.Hub) {
                    Hub.bar.getOrNull(waitingNav.hubIndex)?.let { guardedHub(it) }
                }
            },
            {
                // Back leads to Home, unless a move or capture blocks it, and returns true to
                // report it handled.
                guardedHub(Hub.Home)
                true
            },
            Modifier
                .background(q.bg)
                .onPreviewKeyEvent { event ->
                    val native = event.nativeKeyEvent
                    // Keys are tracked while the page owns actions, or while a key already recorded
                    // in `movePressed` is still held. The returned value consumes tracked events.
                    val tracked = ownsActions() || native.keyCode in movePressed
                    if (tracked) {
                        if (native.action == AndroidKeyEvent.ACTION_DOWN) movePressed.add(native.keyCode)
                        if (native.action == AndroidKeyEvent.ACTION_UP) {
                            movePressed.remove(native.keyCode)
                            // Releasing Back or Escape during a capture cancels it here as well,
                            // since this filter sees the key before anything else.
                            if (capturingMove &&
                                listOf(AndroidKeyEvent.KEYCODE_BACK, AndroidKeyEvent.KEYCODE_ESCAPE)
                                    .contains(native.keyCode)
                            ) {
                                captureJob?.cancel()
                                capturingMove = false
                            }
                        }
                    }
                    tracked
                },
            null,
            null,
            null,
            { moving != null || capturingMove },
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(MiniPreviewHeight)
                        .padding(start = MiniPreviewWidth, top = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QMark(Modifier.size(32.dp))
                    Text(
                        "My Q",
                        Modifier.padding(start = 16.dp),
                        color = q.text,
                        fontSize = 29.sp,
                        fontFamily = Outfit,
                    )
                }
                DeskHubRow(Hub.MyList, waitingNav, ::guardedHub)
                Text(
                    if (activeId == null) "Choose a playlist to use your library" else "Loading your library…",
                    Modifier.padding(20.dp),
                    color = q.muted,
                    fontFamily = Outfit,
                )
            }
        }
        return
    }

    // Row counts come from each section's item count plus the expanded flag and the recording
    // count.
    val rowCounts = MyListSections.rowCounts(
        movieItems.size, seriesItems.size, channelItems.size, previewGroups.size,
        savedExpanded, recordingFiles.size,
    )
    // The layout is rebuilt only when the count list changes by value.
    val layout = remember(rowCounts) {
        NavLayout(NavLayout.Kind.Home, Hub.bar.size, 0, 0, rowCounts, 0, true)
    }
    // Saved across configuration changes with `NavStateSaver`, reset per playlist and profile, and
    // opening on the content pane.
    val navState = rememberSaveable(activeId, profileId, stateSaver = NavStateSaver) {
        mutableStateOf(NavState(NavPane.Content, Hub.bar.indexOf(Hub.MyList)))
    }
    var nav by navState
    // The focused id is remembered so focus can be restored by identity after rows change.
    val selectedIdState = rememberSaveable(activeId, profileId) { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    // After an invalidated move, focus returns to the first content item. The flag is cleared so
    // that the next invalidation changes the key and runs this effect again.
    LaunchedEffect(moveInvalidated) {
        if (moveInvalidated) {
            selectedId = null
            nav = nav.copy(pane = NavPane.Content, rowIndex = 0, itemIndex = 0)
            moveInvalidated = false
        }
    }
    // Each section gives its action ids first, then its item ids. Mapping through `visibleRows`
    // keeps only visible sections in display order, so an index here equals the nav row index. The
    // saved section shows "saved-none" when empty, so the row is never empty.
    val rowIds = remember(channelItems, previewGroups, movieItems, seriesItems, recordingFiles, visibleRows) {
        val all = listOf(
            listOf("add-tv", "add-group", "manage-tv", "guide") + channelItems.map { it.id },
            listOf("add-group-arrange", "manage-group") + previewGroups.map { it.id },
            MyListSections.vodRowIds(movieItems.map { it.id }, false),
            MyListSections.vodRowIds(seriesItems.map { it.id }, true),
            if (recordingFiles.isEmpty()) listOf("saved-none") else recordingFiles.map { it.id },
        )
        visibleRows.map { all[it] }
    }
    val contentReady = ready && favMovies != null && favSeries != null && favChannels != null &&
        favouriteTvCategories != null && liveCategories != null && movieCategories != null &&
        seriesCategories != null
    // Runs when ids change, data becomes complete or a move ends. `MyListPolicy.restore` finds the
    // row and item from the remembered id or the old indices, the result is clamped to the layout,
    // and `selectedId` is re-read at the clamped position.
    LaunchedEffect(baseIds, rowIds, contentReady, moving == null) {
        if (moving == null && contentReady) {
            val (row, item) = MyListPolicy.restore(selectedId, nav.rowIndex, nav.itemIndex, rowIds)
            nav = clamp(nav.copy(rowIndex = row, itemIndex = item), layout)
            selectedId = rowIds[row].getOrNull(nav.itemIndex)
        }
    }
    val vertical = rememberLazyListState()
    val tvRowState = rememberLazyListState()
    // Measured pixel heights keyed by row index: `false` stores the whole section column, `true`
    // stores its `LazyRow`.
    var regionSizes by remember { mutableStateOf(emptyMap<Pair<Int, Boolean>, Int>()) }
    // `savedRow` is -1 when the recordings section is not visible.
    val savedRow = visibleRows.indexOf(4)
    // Content counts as focused on the saved row, which has no action slots, or when the item
    // index is past the row's action slots.
    val contentFocused = nav.rowIndex == savedRow ||
        nav.itemIndex >= MyListPreview.contentOffset(visibleRows.getOrElse(nav.rowIndex) { 4 })
    val viewportHeight = vertical.layoutInfo.viewportSize.height
    val fingerScroll = listsFollowFinger()
    // Skipped in finger-scroll mode or outside the content pane. It first waits until the list
    // reports at least as many items as rows so the scroll targets exist, and jumps the row into
    // view if it is off screen. It returns until both heights are measured; `regionSizes` is a
    // key, so storing them restarts it.
    LaunchedEffect(fingerScroll, nav.pane, nav.rowIndex, contentFocused, rowIds, regionSizes, viewportHeight) {
        if (fingerScroll) return@LaunchedEffect
        if (nav.pane != NavPane.Content) return@LaunchedEffect
        snapshotFlow { vertical.layoutInfo.totalItemsCount }.first { it >= rowIds.size }
        if (vertical.layoutInfo.visibleItemsInfo.none { it.index == nav.rowIndex }) {
            vertical.scrollToItem(nav.rowIndex)
        }
        val rowSize = regionSizes[nav.rowIndex to false] ?: return@LaunchedEffect
        // With items focused, the region to keep visible is the item strip, offset by the row
        // height; on action slots it is the whole row from offset 0.
        val region = if (contentFocused) {
            val itemsSize = regionSizes[nav.rowIndex to true] ?: return@LaunchedEffect
            MyListViewport.Region(rowSize, itemsSize)
        } else {
            MyListViewport.Region(0, rowSize)
        }
        val info = vertical.layoutInfo
        // `follow` gets the visible items and the viewport bounds and returns a scroll request
        // only when the region needs moving.
        val request = MyListViewport.follow(
            nav.rowIndex,
            info.visibleItemsInfo.map { MyListScroll.Item(it.index, it.offset, it.size) },
            region,
            info.viewportStartOffset,
            info.viewportEndOffset,
        )
        if (request != null) {
            vertical.scrollToItem(request.index, request.offset)
        }
    }
    // Empty unless the "tv" section item is on screen. Each visible `LazyRow` index minus one is
    // looked up in `channelItems`, and `getOrNull` drops indices that fall outside.
    val visibleChannels by remember(channelItems, vertical, tvRowState) {
        derivedStateOf {
            if (vertical.layoutInfo.visibleItemsInfo.any { it.key == "tv" }) {
                tvRowState.layoutInfo.visibleItemsInfo.mapNotNull { channelItems.getOrNull(it.index - 1) }
            } else {
                emptyList()
            }
        }
    }
    // Keyed by the scope, so programme data and its timestamp reset when the playlist or profile
    // changes.
    var programmes by remember(scopeKey) { mutableStateOf<Map<String, NowNext>>(emptyMap()) }
    var programmeClock by remember(scopeKey) { mutableLongStateOf(System.currentTimeMillis()) }
    val channelItemIds = remember(channelItems) { channelItems.mapTo(HashSet()) { it.id } }
    // `rememberUpdatedState` lets the running poll loop read the latest channel ids without
    // restarting.
    val currentVisibleIds by rememberUpdatedState(channelItemIds)
    val visibleChannelIds = visibleChannels.map { it.id }
    // Restarts when the scope or the visible channel ids change and stops at once when none are
    // visible. A failed fetch becomes an empty map, while cancellation is rethrown so the effect
    // can end.
    LaunchedEffect(scopeKey, visibleChannelIds) {
        while (true) {
            if (visibleChannels.isEmpty()) return@LaunchedEffect
            val batch = try {
                repo.nowNextBatch(visibleChannels)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyMap()
            }
            // The scope is read fresh from the flows, so the comparison below uses the values
            // current after the fetch.
            val playlistId = repo.activePlaylist.first()?.id ?: ""
            val profile = settings.activeProfileId.first()
            val current = MyListScopeKey(playlistId, profile)
            // A run cancelled during the fetch stops here instead of writing state.
            coroutineContext.ensureActive()
            // Drop results that arrive after the playlist or profile changed.
            if (MyListProgrammePolicy.accept(scopeKey, current, false)) {
                programmes = MyListProgrammePolicy.merge(programmes, batch, currentVisibleIds)
                programmeClock = System.currentTimeMillis()
            }
            // Polls again every 60 seconds while the same channels stay visible.
            delay(60_000L)
        }
    }
    // The first four slots of row 0 are actions, so item index 5 maps to `channelItems[1]`.
    val focusedChannel = if (nav.pane == NavPane.Content && nav.rowIndex == 0 && nav.itemIndex >= 4) {
        channelItems.getOrNull(nav.itemIndex - 4)
    } else {
        null
    }
    // The header is null when no channel is focused.
    val header = focusedChannel?.let {
        MyListProgrammePolicy.header(it, programmes[it.id], programmeClock)
    }
    // Overlay and bulk-picker state is keyed by scope, so a playlist or profile change closes
    // overlays and clears selections.
    var target by remember(scopeKey) { mutableStateOf<MyListTarget?>(null) }
    var picker by remember(scopeKey) { mutableStateOf<String?>(null) }
    // The last target removed in this scope, offered back through the Undo notice.
    var undo by remember(scopeKey) { mutableStateOf<MyListTarget?>(null) }
    val bulkBusyState = remember(scopeKey) { mutableStateOf(false) }
    var bulkBusy by bulkBusyState
    var bulkSnapshot by remember(scopeKey) { mutableStateOf<QRepository.MyListBulkSnapshot?>(null) }
    var bulkSession by remember(scopeKey) { mutableStateOf<QRepository.MyListAutosaveSession?>(null) }
    val bulkSelectedState = remember(scopeKey) { mutableStateOf<Set<String>>(emptySet()) }
    var bulkSelected by bulkSelectedState
    val bulkErrorState = remember(scopeKey) { mutableStateOf<String?>(null) }
    var bulkError by bulkErrorState
    // Every picker change clears bulk state first. Only the three bulk pickers capture an autosave
    // session, and the selection starts from the entries already marked saved. A null snapshot or
    // a failure sets a message; cancellation is rethrown.
    LaunchedEffect(picker) {
        bulkSnapshot = null
        bulkSession = null
        bulkError = null
        if (picker !in setOf("add-group", "groups", "channels")) return@LaunchedEffect
        try {
            bulkSession = repo.captureMyListAutosave(checkNotNull(picker))
            bulkSnapshot = bulkSession?.snapshot
            bulkSelected = (bulkSnapshot?.entries ?: emptyList()).filter { it.saved }.mapTo(HashSet()) { it.id }
            if (bulkSnapshot == null) {
                bulkError = "Library changed. Close and reopen to refresh."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            bulkError = "Could not load items. Close and reopen to retry."
        }
    }
    // While either overlay is open, the mini preview is covered and content selection is ignored.
    val overlayOpen = target != null || picker != null || undo != null

    fun openLive() {
        val channel = watching ?: return
        if (moving != null || capturingMove) return
        onPlay(channel.toPlay("mylist"))
    }

    // After clamping, `selectedId` becomes the id at the new position, or null if no id is there.
    fun moveNav(next: NavState) {
        nav = clamp(next, layout)
        selectedId = rowIds.getOrNull(nav.rowIndex)?.getOrNull(nav.itemIndex)
    }

    // Opens the context menu for the item under focus, subtracting the row's action slots.
    // Example: row 0 has four actions, so item 6 is channel 2. On an action slot the index is
    // negative, `getOrNull` gives null, and the current target stays.
    fun hold(row: Int = nav.rowIndex, item: Int = nav.itemIndex) {
        if (!ready || activeId == null || moving != null || capturingMove || picker != null) return
        val index = item - MyListPreview.contentOffset(visibleRows.getOrElse(row) { 4 })
        target = when (visibleRows.getOrNull(row)) {
            0 -> channelItems.getOrNull(index)?.let { MyListTarget(it.id, it.name, MediaKind.LIVE, "channel") }
            1 -> previewGroups.getOrNull(index)?.let { MyListTarget(it.id, it.name, it.kind, "group") }
            2 -> movieItems.getOrNull(index)?.let { MyListTarget(it.id, it.name, MediaKind.MOVIE, "vod") }
            3 -> seriesItems.getOrNull(index)?.let { MyListTarget(it.id, it.name, MediaKind.SERIES, "vod") }
            else -> null
        } ?: target
    }

    // Maps menu choices to picker ids. Any other choice, such as "cancel", sets the picker to
    // null. Ignored while a bulk save is busy.
    fun manageTv(choice: String) {
        if (bulkBusy) return
        picker = when (choice) {
            "channels" -> "channels"
            "tv-groups" -> "manage-groups"
            "groups" -> "groups"
            // Arranging adds the TV groups row and focuses its "manage-group" action.
            "arrange" -> null.also {
                savedExpanded = true
                selectedId = "manage-group"
                nav = nav.copy(pane = NavPane.Content, rowIndex = 1, itemIndex = 1)
            }
            else -> null
        }
    }

    // Back unwinds one layer at a time, in priority order: capture, move, picker, context menu,
    // then focus back to the start, and finally Home. It always returns true, so Back is always
    // consumed.
    fun goBack(): Boolean {
        when {
            capturingMove -> {
                captureJob?.cancel()
                capturingMove = false
            }
            moving != null -> if (moving?.committing != true) moving = null
            picker != null -> if (!bulkBusy) picker = null
            target != null -> target = null
            undo != null -> undo = null
            // Back leaves arranging and focuses the "manage-tv" action it was opened from.
            savedExpanded -> {
                savedExpanded = false
                selectedId = "manage-tv"
                nav = nav.copy(pane = NavPane.Content, rowIndex = 0, itemIndex = 2)
            }
            nav.pane == NavPane.Content && (nav.rowIndex != 0 || nav.itemIndex != 0) -> {
                nav = clamp(nav.copy(rowIndex = 0, itemIndex = 0), layout)
                selectedId = rowIds.getOrNull(0)?.getOrNull(0)
                // Both lists scroll back to the start along with the focus reset.
                scope.launch {
                    vertical.scrollToItem(0)
                    tvRowState.scrollToItem(0)
                }
            }
            else -> guardedHub(Hub.Home)
        }
        return true
    }

    // Published after every composition. The preview is highlighted only with no overlay, on the
    // mini pane, and with a channel to watch.
    SideEffect {
        mini.highlighted = !overlayOpen && nav.pane == NavPane.Mini && watching != null
        mini.covered = overlayOpen
        mini.onClick = { openLive() }
    }
    BackHandler(false) { goBack() }
    // For "add-group", the third value is true when the category is already in the library scope's
    // TV categories.
    val pickerEntries = when (picker) {
        "groups" -> previewGroups.map { MyListPickerEntry(it.id, it.name, true) }
        "add-group" -> visibleCategories.filter { it.kind == MediaKind.LIVE }.map {
            MyListPickerEntry(
                it.id,
                "TV · " + it.name,
                (libraryScope?.tvCategoryIds ?: emptyList()).contains(it.id),
            )
        }
        "movies" -> previewMovies.map { MyListPickerEntry(it.id, it.name, true) }
        "series" -> previewSeries.map { MyListPickerEntry(it.id, it.name, true) }
        "channels" -> previewChannels.map { MyListPickerEntry(it.id, it.name, true) }
        else -> emptyList()
    }
    // Steps the picked item within its row draft and moves focus with it; ignored while the move
    // is being saved or once the environment has changed.
    fun shiftMove(direction: Int) {
        val session = moving ?: return
        if (session.committing || session.environment != environment) return
        val next = session.draft.move(direction)
        moving = session.copy(draft = next)
        nav = nav.copy(
            pane = NavPane.Content,
            rowIndex = visibleRows.indexOf(session.row),
            itemIndex = MyListMovePolicy.focus(session.row, next.orderedIds, next.pickedId),
        )
        selectedId = next.pickedId
    }

    // Keys are tracked while the page owns actions, or while a key recorded earlier is still held,
    // so its UP is matched. During a capture or a move they are consumed here and go through the
    // move keys: Left/Right step the picked item, OK places it and Back cancels.
    Box(
        Modifier
            .fillMaxSize()
            .background(q.bg)
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                val tracked = ownsActions() || native.keyCode in movePressed
                if (tracked) {
                    if (native.action == AndroidKeyEvent.ACTION_DOWN) movePressed.add(native.keyCode)
                    if (native.action == AndroidKeyEvent.ACTION_UP) movePressed.remove(native.keyCode)
                }
                val session = moving
                val key = when (native.keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> "left"
                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> "right"
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> "ok"
                    AndroidKeyEvent.KEYCODE_BACK, AndroidKeyEvent.KEYCODE_ESCAPE -> "back"
                    else -> null
                }
                if (tracked && key != null && (session != null || capturingMove)) {
                    // Presses seen during the capture are handed on to the session it installs.
                    when ((session?.keys ?: moveKeys).event(key, native.action == AndroidKeyEvent.ACTION_DOWN, native.repeatCount)) {
                        "left" -> shiftMove(-1)
                        "right" -> shiftMove(1)
                        "drop" -> dropMove(
                            scope, movingState, latestEnvironment, repo, context, visibleRows, latestBaseIds,
                            settings, projectionState, latestPreviewIds, navState, selectedIdState,
                        )
                        "cancel" -> if (session == null) {
                            captureJob?.cancel()
                            capturingMove = false
                        } else {
                            cancelMove(movingState, latestEnvironment, navState, selectedIdState)
                        }
                    }
                }
                (capturingMove || moving != null) && tracked
            },
    ) {
        // Selecting, Back, holding and the mini shortcut all go through the guarded helpers above.
        // The lambda reports whether a move or capture owns the keys.
        TvNavFrame(
            layout,
            nav,
            ::moveNav,
            {
                // On the content pane, selection is ignored while an overlay, move or capture is
                // active, and is dispatched by the section number of the focused row.
                if (nav.pane == NavPane.Hub) {
                    Hub.bar.getOrNull(nav.hubIndex)?.let { guardedHub(it) }
                } else if (!overlayOpen && moving == null && !capturingMove) {
                    val id = rowIds.getOrNull(nav.rowIndex)?.getOrNull(nav.itemIndex)
                    when (visibleRows.getOrNull(nav.rowIndex)) {
                        0 -> when (id) {
                            "add-tv" -> guardedHub(Hub.Guide)
                            "add-group" -> picker = "add-group"
                            "manage-tv" -> picker = "manage-tv"
                            "guide" -> onGuide()
                            else -> channelItems.firstOrNull { it.id == id }?.let { onPlay(it.toPlay("mylist")) }
                        }
                        1 -> when (id) {
                            "add-group-arrange" -> picker = "add-group"
                            "manage-group" -> picker = "manage-groups"
                            else -> groups.firstOrNull { it.id == id }?.let(onCategory)
                        }
                        // The three action slots find more in the hub, manage the row or browse the
                        // favourites; an id that matches a movie or series opens it.
                        2 -> when (id) {
                            "add-movie" -> guardedHub(Hub.Movies)
                            "manage-movie" -> picker = "movies"
                            "all-movies" -> onBrowse(MediaKind.MOVIE)
                            else -> movieItems.firstOrNull { it.id == id }?.let { onOpenVod(it.id) }
                        }
                        3 -> when (id) {
                            "add-series" -> guardedHub(Hub.Series)
                            "manage-series" -> picker = "series"
                            "all-series" -> onBrowse(MediaKind.SERIES)
                            else -> seriesItems.firstOrNull { it.id == id }?.let { onOpenSeries(it.id) }
                        }
                        // A saved recording plays from its file; the "saved-none" placeholder
                        // matches no recording, so selecting it does nothing.
                        4 -> recordingFiles.firstOrNull { it.id == id }?.let { recording ->
                            onPlay(
                                PlayArgs(
                                    "MOVIE", recording.id, recording.path,
                                    recording.programmeTitle.takeIf { it.isNotBlank() } ?: recording.title,
                                    source = "mylist",
                                ),
                            )
                        }
                    }
                }
            },
            { goBack() },
            Modifier,
            { hold() },
            ::openLive,
            { hold() },
            { moving != null || capturingMove },
            null,
            null,
            overlayOpen,
        ) {
            // Ids from all sections map to display names; action ids are absent and show as their
            // raw id.
            val names = remember(channelItems, previewGroups, movieItems, seriesItems) {
                channelItems.associate { it.id to it.name } + previewGroups.associate { it.id to it.name } +
                    movieItems.associate { it.id to it.name } + seriesItems.associate { it.id to it.name }
            }
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(MiniPreviewHeight)
                        .padding(start = MiniPreviewWidth, top = 8.dp),
                ) {
                    QMark(Modifier.size(32.dp))
                    Column(Modifier.weight(1f).padding(end = 16.dp)) {
                        Text(
                            "My Q",
                            Modifier.padding(start = 16.dp),
                            color = q.text,
                            fontSize = 29.sp,
                            fontFamily = Outfit,
                        )
                        // The programme lines of the focused channel (from MyListPageBoxContent); a
                        // missing next programme still gets a line.
                        if (header != null) {
                            Text(header.channel, color = q.ice, fontSize = 12.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(header.title, color = q.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(header.description, color = q.muted, fontSize = 12.sp, fontFamily = Outfit, maxLines = 3, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp)
                            Text(header.next?.let { "Next · $it" } ?: "Next programme unavailable", color = q.muted, fontSize = 11.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Column(Modifier.padding(end = 16.dp), horizontalAlignment = Alignment.End) {
                        // Counts come from the full lists, not the shown rows.
                        Text("${channels.size} channels  ·  ${movies.size + series.size} films & shows", color = q.muted, fontSize = 12.sp, fontFamily = Outfit)
                        // An active move takes priority over the other hints.
                        Text(
                            when {
                                moving != null -> "MOVING · Left/Right to move"
                                capturingMove -> "Preparing Move…"
                                bulkBusy -> "Saving…"
                                else -> "Hold Select to edit  ·  Back to top / Home"
                            },
                            color = q.ice,
                            fontSize = 11.sp,
                            fontFamily = Outfit,
                        )
                        if (moving?.committing == true) {
                            Text("Saving order…", color = q.muted, fontSize = 11.sp, fontFamily = Outfit)
                        }
                    }
                }
                DeskHubRow(Hub.MyList, nav, ::guardedHub)
                // User scrolling is enabled only in finger mode; otherwise the follow effect above
                // does all scrolling.
                LazyColumn(Modifier.fillMaxSize(), state = vertical, userScrollEnabled = fingerScroll) {
                    // Each visible section becomes one list item, and its index in `visibleRows`
                    // is its nav row index.
                    visibleRows.forEachIndexed { rowIndex, section ->
                        item(
                            key = when (section) {
                                0 -> "tv"
                                1 -> "groups"
                                2 -> "movies"
                                3 -> "series"
                                else -> "saved"
                            },
                        ) {
                            // -1 when focus is on another row, so no entry is highlighted.
                            val focusedItem =
                                if (nav.pane == NavPane.Content && nav.rowIndex == rowIndex) nav.itemIndex else -1
                            Column(
                                Modifier.onSizeChanged {
                                    // Stores the whole section height for the follow effect.
                                    regionSizes = regionSizes + ((rowIndex to false) to it.height)
                                },
                            ) {
                                LazyRow(
                                    Modifier
                                        .fillMaxWidth()
                                        .onSizeChanged {
                                            // Stores the item strip height for the follow effect.
                                            regionSizes = regionSizes + ((rowIndex to true) to it.height)
                                        },
                                    state = if (section == 0) tvRowState else rememberLazyListState(),
                                    userScrollEnabled = fingerScroll,
                                ) {
                                    itemsIndexed(rowIds.getOrElse(rowIndex) { emptyList() }) { index, id ->
                                        Text(
                                            names[id] ?: id,
                                            Modifier.padding(12.dp),
                                            color = if (index == focusedItem) q.text else q.muted,
                                            fontFamily = Outfit,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A local copy lets the nullable state be smart-cast below.
        val openPicker = picker
        if (openPicker != null) {
            if (setOf("manage-tv", "manage-groups").contains(openPicker)) {
                val items = if (openPicker == "manage-tv") {
                    listOf(
                        TvMenuItem("channels", "Channels"),
                        TvMenuItem("tv-groups", "TV groups"),
                        TvMenuItem("cancel", "Cancel"),
                    )
                } else {
                    listOf(
                        TvMenuItem("groups", "Manage saved groups"),
                        TvMenuItem("arrange", "Arrange groups"),
                        TvMenuItem("cancel", "Cancel"),
                    )
                }
                // Back on this menu goes through `manageTv("cancel")`, which closes the picker.
                TvMenuOverlay(
                    if (openPicker == "manage-tv") "Manage Favourite TV" else "TV groups",
                    items,
                    0,
                    { manageTv(it.id) },
                    { manageTv("cancel") },
                    Modifier,
                    "Back closes without changes",
                )
            } else if (setOf("add-group", "groups", "channels").contains(openPicker)) {
                // Toggling changes only the local selection, and only while ready, idle and free
                // of a move or capture with a captured session.
                MyListBulkPicker(
                    when (openPicker) {
                        "add-group" -> "Choose favourite TV groups"
                        "channels" -> "Manage favourite TV"
                        else -> "Manage TV groups"
                    },
                    bulkSnapshot,
                    bulkBusy,
                    bulkError,
                    { selected, complete ->
                        if (ready && !bulkBusy && moving == null && !capturingMove && bulkSession != null) {
                            bulkError = null
                            bulkBusy = true
                            // Every entry of the snapshot is sent, ticked or not.
                            val desired = (bulkSnapshot?.entries ?: emptyList()).associate { it.id to (it.id in selected) }
                            scope.launch {
                                saveMyListTicksAndReport(
                                    repo, bulkSession, desired, selected, complete,
                                    bulkSelectedState, bulkErrorState, bulkBusyState,
                                )
                            }
                        } else {
                            complete(false)
                        }
                    },
                    {
                        // Closing is refused while a bulk save is running.
                        if (!bulkBusy) picker = null
                    },
                )
            } else {
                // Picking a movie or series swaps this picker for the context menu of that item.
                MyListCategoryPicker(
                    if (openPicker == "movies") "Manage movies" else "Manage series",
                    pickerEntries,
                    { pickedId ->
                        if (ready && !bulkBusy && moving == null && !capturingMove && activeId != null) {
                            val item = (if (openPicker == "movies") previewMovies else previewSeries)
                                .firstOrNull { it.id == pickedId }
                            if (item != null) {
                                picker = null
                                target = MyListTarget(item.id, item.name, if (openPicker == "movies") MediaKind.MOVIE else MediaKind.SERIES, "vod")
                            }
                        }
                    },
                    { picker = null },
                )
            }
        }
        // The context menu offers removal, worded by target type, then Move and Cancel.
        val current = target
        if (current != null) {
            val items = buildList {
                add(
                    TvMenuItem(
                        "remove",
                        when (current.type) {
                            "vod" -> "Remove from My Q"
                            "channel" -> "Remove favourite channel"
                            else -> "Remove TV group"
                        },
                    ),
                )
                add(TvMenuItem("move", "Move"))
                add(TvMenuItem("cancel", "Cancel"))
            }
            TvMenuOverlay(
                current.name,
                items,
                0,
                { item ->
                    target = null
                    if (item.id == "move") {
                        pickupMove(
                            ready, visibleRows, environment, scope, movingState, capturingState, capturingState,
                            latestPreviewIds, navState, selectedIdState, pendingMoveRowState, moveKeysState,
                            repo, scopeKey, context, settings, latestEnvironment, captureJobState, current,
                        )
                    }
                    if (item.id == "remove") {
                        change(
                            ready && activeId != null, bulkBusyState, scope, scopeKey, repo, settings, context,
                            if (current.type == "group") "Removed TV group" else "Removed from My Q",
                            { repo.removeFromMyList(scopeKey, current).also { if (it) undo = current } },
                            // The change counts once the target reads back as gone.
                            {
                                when (current.type) {
                                    "group" -> current.id !in repo.libraryScope.first().tvCategoryIds
                                    "channel" -> !repo.isIndividualFavourite(current.id)
                                    else -> !repo.isVodFavourite(current.id)
                                }
                            },
                        )
                    }
                },
                { target = null },
                Modifier,
                if (current.type == "group") "Individually saved channels remain in My Q." else "Back closes without changes",
            )
        }
        // After a removal the notice offers Undo, which puts the target back for the same scope.
        val removed = undo
        if (removed != null && current == null) {
            TvMenuOverlay(
                if (removed.type == "group") "Removed TV group" else "Removed from My Q",
                listOf(TvMenuItem("undo", "Undo"), TvMenuItem("cancel", "OK")),
                0,
                { item ->
                    // While the removal is still being checked the notice stays, so Undo is not lost.
                    if (!bulkBusy) undo = null
                    if (!bulkBusy && item.id == "undo") {
                        change(
                            ready && activeId != null, bulkBusyState, scope, scopeKey, repo, settings, context,
                            "Restored to My Q",
                            { repo.restoreToMyList(scopeKey, removed) },
                            {
                                when (removed.type) {
                                    "group" -> removed.id in repo.libraryScope.first().tvCategoryIds
                                    "channel" -> repo.isIndividualFavourite(removed.id)
                                    else -> repo.isVodFavourite(removed.id)
                                }
                            },
                        )
                    }
                },
                { undo = null },
                Modifier,
                removed.name,
            )
        }
    }
}

/**
 * [state] under [key1] and [key2], in a group of its own: a changed key starts it afresh and
 * leaves the values that the caller remembers around it in place.
 */
@Composable
private fun <T> keyed(key1: Any?, key2: Any? = null, state: @Composable () -> State<T>): State<T> =
    key(key1, key2) { state() }

/*
 * Helpers for the My List screen that route focus, back presses, playback and hub switches through
 * shared Compose state holders passed in by the caller. Commands that leave the screen go through
 * ownsActions first, so MyListMovePolicy decides from the move session and the busy flag whether
 * they may run. moveNav clamps focus to the layout and keeps searchText in step with the focused
 * item id. handleBack resolves a back press in a fixed priority: cancel a busy job, then cancel a
 * move, then leave manage mode, and only then ask MyListBackPolicy.
 */
/**
 * Only whether a session exists and the busy flag reach the policy; the session's contents are
 * ignored here.
 */
internal fun ownsActions(
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
): Boolean = MyListMovePolicy.ownsActions(moveSession.value != null, busy.value)

internal fun guardedHub(
    onHub: (Hub) -> Unit,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    hub: Hub,
) {
    // If the policy refuses, the hub request is dropped silently rather than queued.
    if (ownsActions(moveSession, busy)) onHub(hub)
}

private fun <T> previewRow(
    session: MyListMoveSession?,
    optimistic: MutableState<MyListProjection?>,
    environment: List<Any?>,
    row: Int,
    rows: List<T>,
    id: (T) -> String,
): List<T> {
    // An optimistic projection counts only for its own row and while the policy accepts its
    // recorded environment against the current one for the readback scope.
    val projection = optimistic.value.takeIf {
        it != null && it.row == row && MyListMovePolicy.projectionValid(
            it.environment,
            environment,
            it.readback.scope,
        )
    }
    // A live move session on this row takes precedence over a projection; with both on row 1, the
    // draft order is shown.
    return if (session != null && session.row == row) {
        MyListMovePolicy.preview(rows, session.draft.orderedIds, id)
    } else if (projection != null) {
        MyListMovePolicy.preview(rows, projection.readback.ids, id)
    } else {
        rows
    }
}

private fun moveNav(
    layout: NavLayout,
    rows: List<List<String>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
    value: NavState,
) {
    // Clamping happens before the write, so nav never holds a position outside the layout.
    val clamped = clamp(value, layout)
    nav.value = clamped
    if (clamped.pane == NavPane.Content) {
        // getOrNull gives null searchText when the clamped item index is past the row's end.
        searchText.value = rows[clamped.rowIndex].getOrNull(clamped.itemIndex)
    }
}

// Records the measured height of each region, keyed by region and orientation.
internal fun regionModifier(
    sizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    region: Int,
    horizontal: Boolean,
): Modifier = Modifier.onSizeChanged { size ->
    val key = region to horizontal
    // Writing only on a changed height avoids replacing the map, and recomposing, on every layout
    // pass.
    if (sizes.value[key] != size.height) {
        sizes.value = sizes.value + (key to size.height)
    }
}

internal fun openLive(
    channel: Channel?,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    onPlay: (PlayArgs) -> Unit,
) {
    if (!ownsActions(moveSession, busy)) return
    channel?.let { onPlay(it.toPlay("mylist")) }
}

private fun bindMiniBinding(
    binding: MyListMiniBinding,
    covered: Boolean,
    nav: MutableState<NavState>,
    channel: Channel?,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    onPlay: (PlayArgs) -> Unit,
) {
    binding.highlighted = nav.value.pane == NavPane.Mini
    binding.covered = covered
    // The click re-checks ownership when it fires, not when the binding is made.
    binding.onClick = { openLive(channel, moveSession, busy, onPlay) }
}

internal fun cancelMove(
    moveSession: MutableState<MyListMoveSession?>,
    moveEnv: State<List<Any?>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
) {
    val session = moveSession.value ?: return
    // A session that is committing cannot be cancelled by back.
    if (session.committing) return
    moveSession.value = null
    // The session is cleared either way, but focus is restored only if the environment it was
    // started in still matches.
    if (session.environment != moveEnv.value) return
    nav.value = session.origin
    searchText.value = session.draft.pickedId
}

private fun handleBack(
    isHardBack: Boolean,
    rows: List<List<String>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    job: MutableState<Job?>,
    moveSession: MutableState<MyListMoveSession?>,
    moveEnv: State<List<Any?>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
    manageFlag: MutableState<Boolean>,
    modalOpen: MutableState<Boolean>,
    target: MutableState<MyListTarget?>,
    targetKey: MutableState<String?>,
    layout: NavLayout,
    vertical: LazyListState,
    tvHorizontal: LazyListState,
    onHub: (Hub) -> Unit,
    channel: Channel?,
    onPlay: (PlayArgs) -> Unit,
) {
    // A running job is cancelled first; its busy flag is cleared here, not by the job.
    if (busy.value) {
        job.value?.cancel()
        busy.value = false
        return
    }
    if (moveSession.value != null) {
        cancelMove(moveSession, moveEnv, nav, searchText)
        return
    }
    // Soft back exits manage mode and focuses row 2, item 0 with the "manage-tv" id; hard back
    // skips this step.
    if (!isHardBack && manageFlag.value) {
        manageFlag.value = false
        searchText.value = "manage-tv"
        nav.value = nav.value.copy(pane = NavPane.Content, rowIndex = 2, itemIndex = 0)
        return
    }
    when (
        MyListBackPolicy.decide(
            nav.value,
            isHardBack,
            false,
        )
    ) {
        MyListBackPolicy.Action.CloseModal -> if (!modalOpen.value) {
            target.value = null
            targetKey.value = null
        }
        MyListBackPolicy.Action.Top -> {
            moveNav(layout, rows, nav, searchText, nav.value.copy(pane = NavPane.Content, rowIndex = 0, itemIndex = 0))
            // Overrides the id moveNav chose with the first item of the first row.
            searchText.value = rows[0][0]
            scope.launch {
                // Scrolling happens only if focus is still at the top when the coroutine runs, so
                // a later move is not undone.
                if (nav.value.pane == NavPane.Content && nav.value.rowIndex == 0 && nav.value.itemIndex == 0) {
                    vertical.scrollToItem(0)
                    tvHorizontal.scrollToItem(0)
                }
            }
        }
        MyListBackPolicy.Action.Home -> guardedHub(onHub, moveSession, busy, Hub.Home)
        MyListBackPolicy.Action.Resume -> openLive(channel, moveSession, busy, onPlay)
    }
}

/**
 * Suspends until both flows emit once; a missing playlist contributes an empty id.
 */
internal suspend fun currentKey(repository: QRepository, store: SettingsStore): MyListScopeKey =
    MyListScopeKey(
        repository.activePlaylist.first()?.id ?: "",
        store.activeProfileId.first(),
    )

/*
 * Rebuilds the id list of one My List row after a move and pairs it with the library scope read at
 * the start. Each settings and repository flow is read once with first(), and the row's favourites
 * are filtered through MyListContent or MyListPolicy. Policy and scope are checked before the
 * reads and again after them.
 */
// Reads back the move session: checks the library scope and the category and parental
// settings, then collects the ids of the session's row. Returns null when the policy or
// scope no longer match the session.
internal suspend fun readbackMove(
    repository: QRepository,
    store: SettingsStore,
    session: MyListMoveSession,
): MyListReadback? {
    val policy = MyListPage_readbackMove_policy(repository, store)
    // Only the environment's first three entries and its entries at indices 8 to 12 are compared;
    // a 13-entry environment gives eight entries, and any mismatch drops the readback.
    if (policy != session.environment.take(3) + session.environment.drop(8).take(5)) return null
    val scope: LibraryScope = repository.libraryScope.first()
    // Both playlist and profile must match the snapshot, so playlistId below also equals the
    // scope's playlist.
    if (scope.playlistId != session.snapshot.playlistId || scope.profileId != session.snapshot.profileId) return null
    val hidden: Set<String> = repository.hiddenCategoryIds.first()
    val parental: Boolean = store.parentalEnabled.first()
    val liveCategories: List<Category> = repository.liveCategories.first()
    val movieCategories: List<Category> = repository.movieCategories.first()
    val seriesCategories: List<Category> = repository.seriesCategories.first()
    val playlistId = session.snapshot.playlistId
    // Row 0 is live channels, 1 is favourite TV categories, 2 is movies, and every other value
    // falls through to series.
    val ids: List<String> = when (session.row) {
        0 -> MyListContent.tv(
            repository.observeLiveChannels("FAV").first(),
            playlistId,
            hidden,
            parental,
        ).map { it.id }
        1 -> {
            val categories: List<Category> = liveCategories +
                    movieCategories +
                    seriesCategories
            // With parental control off the adult set stays empty, so no category is removed
            // because of its name.
            val adult: Set<String> = if (parental) categories.filter { it.name.looksAdult(null) }
                .mapTo(HashSet()) { it.id }
            else emptySet()
            val visibleCategoryIds: HashSet<String> =
                MyListPolicy.categories(categories, playlistId, hidden, adult, liveOnly = false)
                    .mapTo(HashSet()) { it.id }
            // A favourite category is kept only if it belongs to this playlist, is LIVE, passes
            // the visibility policy and is listed in the scope's TV categories.
            repository.favouriteTvCategories.first()
                .filter {
                    it.playlistId == playlistId &&
                            it.kind == MediaKind.LIVE &&
                            it.id in visibleCategoryIds &&
                            it.id in scope.tvCategoryIds
                }
                .map { it.id }
        }
        2 -> MyListContent.vod(
            repository.observeVod("MOVIE", "FAV").first(),
            playlistId,
            MediaKind.MOVIE,
            movieCategories,
            hidden,
            parental,
        ).map { it.id }
        else -> MyListContent.vod(
            repository.observeVod("SERIES", "FAV").first(),
            playlistId,
            MediaKind.SERIES,
            seriesCategories,
            hidden,
            parental,
        ).map { it.id }
    }
    val result: MyListReadback = MyListReadback(ids, scope)
    // The readback only counts if the policy and the library scope are unchanged since the start.
    return result.takeIf { MyListPage_readbackMove_policy(repository, store) == policy &&
        repository.libraryScope.first() == scope }
}

/*
 * Completes a drag-and-drop reorder: dropMove marks the held session as committing, then in a
 * coroutine commits the draft order through the repository, waits for the base rows to change,
 * reads the saved order back and checks it against the current base row. A read-back that passes
 * becomes the reconciled projection and the displayed row is awaited. A toast, the pane focus and
 * the selection are then set from the outcome. waitForRows and displayedRowAfter poll once per
 * frame, readbackMove rebuilds the order from the repository, and the session is cleared whenever the
 * coroutine ends.
 */
/**
 * Finishes a drag-and-drop move of a list entry: commits the reorder, waits for the rows to
 * reflect it, reconciles the displayed rows and reports the outcome.
 */
internal fun dropMove(
    scope: CoroutineScope,
    moving: MutableState<MyListMoveSession?>,
    latestEnvironment: State<List<Any?>>,
    repo: QRepository,
    context: Context,
    visibleRows: List<Int>,
    latestBaseRows: State<List<List<String>>>,
    settings: SettingsStore,
    reconciled: MutableState<MyListProjection?>,
    latestDisplayedRows: State<List<List<String>>>,
    nav: MutableState<NavState>,
    selectedId: MutableState<String?>,
) {
    val heldMove = moveSession(moving) ?: return
    if (heldMove.committing) return
    // The list changed underneath the move; drop it.
    if (heldMove.environment != environment(latestEnvironment)) {
        setMoveSession(moving, null)
        return
    }
    // Marking the session committing before the launch makes any further drop during the commit
    // return at the check above.
    setMoveSession(moving, heldMove.copy(committing = true))
    scope.launch {
        try {
            val result = repo.commitReorder(heldMove.snapshot, heldMove.draft.orderedIds)
            // Each timeout only bounds a wait. If the rows do not change in time, the flow still
            // goes on to the read-back.
            withTimeoutOrNull(1500L) { waitForRows(heldMove, latestBaseRows, latestEnvironment) }
            // A timed-out read-back gives null, which leaves ids null and applied false.
            val readback = withTimeoutOrNull(1000L) { readbackMove(repo, settings, heldMove) }
            val readEnvironment = environment(latestEnvironment)
            // Only trust the read-back order while account, scope and folder still match the move.
            val ids = if (readback != null) {
                readback.ids?.takeIf {
                    // Entry 3 may match either the scope the read-back computed or the one the
                    // move started with.
                    readEnvironment.take(3) == heldMove.environment.take(3) &&
                        (readEnvironment[3] == readback.scope || readEnvironment[3] == heldMove.environment[3]) &&
                        readEnvironment.drop(8).take(5) == heldMove.environment.drop(8).take(5)
                }
            } else {
                null
            }
            // The read-back order must be a permutation of the current base row.
            val applied = ids != null &&
                ids.size == baseRows(latestBaseRows)[heldMove.row].size &&
                ids.toSet().size == ids.size &&
                ids.toSet() == baseRows(latestBaseRows)[heldMove.row].toSet()
            if (applied) {
                // Applied implies a non-null read-back, so checkNotNull cannot throw here.
                setProjection(reconciled, MyListProjection(heldMove.row, checkNotNull(readback), readEnvironment))
            }
            if (applied) {
                setMoveSession(moving, heldMove.copy(committing = true, showingReadback = true))
            }
            val displayed = if (applied) {
                withTimeoutOrNull(500L) { displayedRowAfter(heldMove, latestDisplayedRows, ids) }
            } else {
                null
            }
            // Agreement compares the draft order with what the screen now shows, and is computed
            // even when displayed is null.
            val agrees = MyListMovePolicy.agrees(
                heldMove.draft.orderedIds,
                displayed,
                heldMove.environment.take(3),
                environment(latestEnvironment).take(3),
            )
            val currentEnvironment = environment(latestEnvironment)
            // Confirmation also needs the projection to stay valid for the current environment, or
            // else the base row must already equal the read-back order.
            val confirmed = applied && displayed != null &&
                currentEnvironment.take(3) == heldMove.environment.take(3) &&
                currentEnvironment.drop(8).take(5) == heldMove.environment.drop(8).take(5) &&
                (currentEnvironment[3] == readEnvironment[3] || currentEnvironment[3] == readback?.scope) &&
                (MyListMovePolicy.projectionValid(readEnvironment, currentEnvironment, readback?.scope) ||
                    baseRows(latestBaseRows)[heldMove.row] == ids)
            // Feedback and focus changes are skipped once the first three environment entries
            // differ from the move's.
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback(result.name, agrees, confirmed),
                    Toast.LENGTH_SHORT,
                ).show()
                // After a verified read-back, focus follows the displayed row. Otherwise it falls
                // back to the unchanged base row.
                val focusRow = if (applied) {
                    displayedRows(latestDisplayedRows)[heldMove.row]
                } else {
                    baseRows(latestBaseRows)[heldMove.row]
                }
                setNav(
                    nav,
                    nav.value.copy(
                        pane = NavPane.Content,
                        rowIndex = visibleRows.indexOf(heldMove.row),
                        itemIndex = MyListMovePolicy.focus(heldMove.row, focusRow, heldMove.draft.pickedId),
                    ),
                )
                val pickedId = heldMove.draft.pickedId
                // The selection is cleared if the picked entry is no longer in the focused row.
                setSelectedId(selectedId, if (pickedId in focusRow) pickedId else null)
            }
        } catch (e: CancellationException) {
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback("NotVerified", false, false, true),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            // The cancellation toast passes an extra flag, and rethrowing keeps the cancellation
            // propagating to the scope.
            throw e
        } catch (e: Exception) {
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback("NotVerified", false, false),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } finally {
            // Clearing the session on every path, cancellation included, lets the next drop start.
            setMoveSession(moving, null)
        }
    }
}

private suspend fun waitForRows(
    session: MyListMoveSession,
    rows: State<List<List<String>>>,
    environment: State<List<Any?>>,
) {
    // This returns as soon as the environment or the moved base row differs from the session's
    // snapshot. Otherwise it gives up after 30 frames.
    repeat(30) {
        if (
            environment.value != session.environment ||
            baseRows(rows).getOrNull(session.row) != session.draft.originalIds
        ) {
            return
        }
        withFrameMillis { }
    }
}

private suspend fun displayedRowAfter(
    session: MyListMoveSession,
    rows: State<List<List<String>>>,
    expectedRow: List<String>?,
): List<String>? {
    var latest = displayedRows(rows).getOrNull(session.row)
    repeat(30) {
        latest = displayedRows(rows).getOrNull(session.row)
        if (latest == expectedRow) return latest
        withFrameMillis { }
    }
    // The last row seen is returned even when it never matched. It is null if the row index is out
    // of range.
    return latest
}

/*
 * Turns remote keys and menu choices on the My List page into navigation, overlay and repository
 * calls. Each helper works on MutableState holders passed in by the page instead of keeping its
 * own state. Most action helpers first require ownsActions(moveSession, movePending), no save in
 * progress and the enabled flag. OK is dispatched by pane, directions go through
 * MyListNavigation.move and then moveNav, and Back always reaches handleBack. Bulk edits are
 * diffed against the autosave snapshot and written by QRepository in a coroutine, with saving
 * raised until the write ends. MyListVodRail draws a toolbar and a poster rail for films or
 * series.
 */
// Actions of the TV Manage sheet; ignored while a move is running, while saving or when disabled.
private fun manageTv(
    enabled: Boolean,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    overlay: MutableState<String?>,
    arrangeMode: MutableState<Boolean>,
    railKey: MutableState<String>,
    nav: MutableState<NavState>,
    action: String,
) {
    // All three checks must pass; otherwise the action is dropped silently and no overlay or focus
    // changes.
    if (ownsActions(moveSession, movePending) && !saving.value && enabled) {
        when (action) {
            "cancel" -> overlay.value = null
            "groups" -> overlay.value = "groups"
            "arrange" -> {
                overlay.value = null
                arrangeMode.value = true
                railKey.value = "manage-group"
                // Focus goes to row 1, item 1 of the content pane; copy keeps the other NavState
                // fields, such as hubIndex.
                nav.value = nav.value.copy(pane = NavPane.Content, rowIndex = 1, itemIndex = 1)
            }
            "tv-groups" -> overlay.value = "manage-groups"
            "channels" -> overlay.value = "channels"
            else -> Unit
        }
    }
}

// D-pad on the page. Returns whether the key was consumed; a running move consumes every direction.
private fun onPageDirection(
    ignoreDirections: Boolean,
    rowSizes: List<Int>,
    rowKinds: List<Int>,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    nav: MutableState<NavState>,
    layout: NavLayout,
    rowKeys: List<List<String>>,
    railKey: MutableState<String?>,
    direction: Dpad,
): Boolean {
    // This is checked before ignoreDirections, so while a move is running or pending even
    // non-arrow Dpad values are swallowed.
    if (moveSession.value != null || movePending.value) return true
    // Because && binds tighter than ||, only Left/Right in the Hub pane are left to the caller,
    // along with non-arrow keys and every key while directions are ignored.
    if (ignoreDirections || direction !in listOf(Dpad.Up, Dpad.Down, Dpad.Left, Dpad.Right) ||
        nav.value.pane == NavPane.Hub && direction in listOf(Dpad.Left, Dpad.Right)
    ) {
        return false
    }
    // Index of the row of kind 4, when the page has one.
    val specialRows = setOf(rowKinds.indexOf(4)).filter { it >= 0 }.toSet()
    // Example: rowKinds [1, 4, 2] gives indexOf 1, so specialRows is {1}; with no kind-4 row,
    // indexOf returns -1, which is filtered out, leaving an empty set.
    moveNav(layout, rowKeys, nav, railKey, MyListNavigation.move(nav.value, direction, rowSizes, specialRows))
    return true
}

// Applies the bulk selection, but only while the autosave snapshot still belongs to this playlist and profile.
private fun confirmBulkMove(
    enabled: Boolean,
    key: MyListScopeKey,
    scope: CoroutineScope,
    autosave: MutableState<QRepository.MyListAutosaveSession?>,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    toast: MutableState<String?>,
    savedIds: MutableState<Set<String>>,
    repository: QRepository,
    selected: Set<String>,
    complete: (Boolean) -> Unit,
) {
    // The session is read once, so the scope check and applyMyListBulk use the same session
    // object.
    val session = autosave.value
    val snapshot = session?.snapshot
    // If any check fails, including a snapshot from another playlist or profile, control falls
    // through to the "Library changed" toast below.
    if (snapshot != null && ownsActions(moveSession, movePending) && !saving.value && enabled &&
        snapshot.playlistId == key.playlistId && snapshot.profileId == key.profileId
    ) {
        // Only entries whose selection differs from what is saved.
        val changes = snapshot.entries
            .filter { (it.id in selected) != (it.id in savedIds.value) }
            .associate { it.id to (it.id in selected) }
        // Example: entries a, b and c, with saved {a} and selected {a, c}, give changes {c=true};
        // selecting nothing gives {a=false}. Selected ids that are not in the snapshot are never
        // sent. saving is raised before the launch, so a second confirm fails the !saving check
        // until finally clears it.
        saving.value = true
        scope.launch {
            try {
                repository.saveMyListTicks(session, changes)
                // The baseline is replaced only after a successful write, so after a failure the
                // next diff is still against the old saved set.
                savedIds.value = selected
                complete(true)
            } catch (e: Exception) {
                // e.message can be null, which clears the toast instead of showing text.
                toast.value = e.message
                complete(false)
            } finally {
                saving.value = false
            }
        }
        // The return skips the fallback toast; complete is then called later from the coroutine,
        // not here.
        return
    }
    // Every rejected case, even a disabled page or a busy save, shows this same message and
    // reports false.
    toast.value = "Library changed. Close and reopen to refresh."
    complete(false)
}

// Opens the item menu for the film or series with the given id.
private fun openVodMenuById(
    enabled: Boolean,
    tab: String,
    movies: List<VodItem>,
    series: List<VodItem>,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    overlay: MutableState<String?>,
    vodType: String,
    menuTarget: MutableState<MyListTarget?>,
    id: String,
) {
    if (ownsActions(moveSession, movePending) && !saving.value && enabled) {
        // Only the "movies" tab searches films; any other tab searches series. An unknown id
        // leaves the overlay open and opens no menu.
        val item = (if (tab == "movies") movies else series).firstOrNull { it.id == id }
        if (item != null) {
            // The overlay is closed before vodMenu runs, so only the item menu remains.
            overlay.value = null
            vodMenu(enabled, moveSession, movePending, vodType, item, menuTarget)
        }
    }
}

/**
 * The toolbar hint switches to move instructions whenever movingKey is non-null; rail tiles are
 * indexed with MyListPreview's offset for the kind.
 */
@Composable
internal fun MyListVodRail(
    title: String,
    items: List<VodItem>,
    row: Int,
    isMovie: Boolean,
    nav: NavState,
    keys: List<String>,
    modifier: Modifier,
    rail: Modifier,
    movingKey: String? = null,
    onOpen: (index: Int) -> Unit
) {
    MyListToolbar(title, movingKey?.let { "MOVING · Left/Right to move · OK to place · Back to cancel" } ?: "Select for details · Manage or hold Select to remove / reorder", listOf(if (isMovie) "Find a film" else "Find a series", "Manage"), nav, row, modifier, onOpen)
    MyListRail(nav, row, keys, modifier = rail) { index ->
        // Preview kind: 2 for films, 3 for series.
        val kind = if (isMovie) 2 else 3
        // Subtracting contentOffset maps tile index to list position; getOrNull leaves indices
        // before the offset or past the list without a poster.
        val item = items.getOrNull(index - MyListPreview.contentOffset(kind))
        // True only when focus is in the content pane on this row and this tile index.
        val cur = nav.pane == NavPane.Content && nav.rowIndex == row && nav.itemIndex == index
        val ft = MyListPreview.firstTileIndex(kind)
        // A null firstTileIndex means this kind has no favourites tile, so every index takes the
        // poster branch.
        if (ft != null && index == ft) {
            // Keying remember on onOpen and index keeps the click lambda stable across
            // recompositions until either one changes.
            MyListFavouritesTile(if (isMovie) "Movies" else "Series", cur, remember(onOpen, index) { { onOpen(index) } })
        } else {
            item?.let { v ->
                NavPoster(v.name, null, v.poster, remember(onOpen, index) { { onOpen(index) } }, cur, 104.dp)
            }
        }
    }
}

/*
 * Starts a My List move (reorder) for one item. It moves focus onto the item, marks a capture as
 * running, then asks the repository for a reorder snapshot in a coroutine. A MyListMoveSession is
 * installed only if the scope key, playlist, profile and screen environment still match what was
 * captured. All state is shared through Compose state holders, and the capture flags are always
 * cleared when the coroutine ends.
 */
private fun pickupMove(
    enabled: Boolean,
    focusableRows: List<Int>,
    completionEnvironment: List<Any?>,
    scope: CoroutineScope,
    moveSession: MutableState<MyListMoveSession?>,
    capturingMove: MutableState<Boolean>,
    moveStarting: MutableState<Boolean>,
    displayedRows: State<List<List<String>>>,
    navState: MutableState<NavState>,
    selectedId: MutableState<String?>,
    captureRow: MutableState<Int?>,
    captureKeys: MutableState<MyListMoveKeys>,
    repository: QRepository,
    key: MyListScopeKey,
    context: Context,
    store: SettingsStore,
    latestCompletionEnvironment: State<List<Any?>>,
    pickupCaptureJob: MutableState<Job?>,
    target: MyListTarget,
) {
    // Refuses to start while a session exists, a capture is running or a start is pending, so two
    // pickups never overlap.
    if (moveSessionOf(moveSession) != null || isCapturingMove(capturingMove) ||
        isMoveStarting(moveStarting) || !enabled
    ) return
    // The row comes from the target's type, and kind is checked only for other types: any type
    // other than "channel" or "group" with kind MOVIE gives 2, otherwise 3.
    val rowIndex = when (target.type) {
        "channel" -> 0
        "group" -> 1
        else -> if (target.kind == MediaKind.MOVIE) 2 else 3
    }
    val displayedIds = displayedRowsOf(displayedRows)[rowIndex]
    // Only an item that is still in the displayed row can start a move.
    if (!displayedIds.contains(target.id)) return
    // The focus position is where rowIndex sits in focusableRows; for example, [1, 2] with
    // rowIndex 2 gives focusedRow 1, and a row that is not listed aborts.
    val focusIndex = focusableRows.indexOf(rowIndex); if (focusIndex < 0) return
    setNavState(
        navState,
        navStateOf(navState).copy(
            pane = NavPane.Content,
            rowIndex = focusIndex,
            itemIndex = MyListMovePolicy.focus(rowIndex, displayedIds, target.id),
        ),
    )
    setSelectedId(selectedId, target.id)
    // Read after the focus update, so the session's origin is the already-focused state.
    val originState = navStateOf(navState)
    // Uses the same index order as the rowIndex mapping above.
    val lane = when (rowIndex) {
        0 -> ReorderLane.FavouriteTv
        1 -> ReorderLane.FavouriteTvGroups
        2 -> ReorderLane.FavouriteMovies
        else -> ReorderLane.FavouriteSeries
    }
    setCaptureRow(captureRow, rowIndex)
    setCapturingMove(capturingMove, true)
    // Key presses made during the capture are collected from an empty set and then copied into the
    // new session.
    setCaptureKeys(captureKeys, MyListMoveKeys())
    pickupCaptureJob.value = scope.launch {
        try {
            val snapshot = repository.captureReorder(lane, displayedIds)
            // If the job was cancelled while captureReorder was suspended, it stops here before
            // showing any toast or installing a session.
            coroutineContext.ensureActive()
            if (snapshot == null) {
                android.widget.Toast.makeText(
                    context,
                    "Library changed. Re-open Move to refresh.",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            val activeKey = currentKey(repository, store)
            // The captured id, row contents and environment must still equal the current ones, so
            // a row edited or reselected during capture is rejected.
            if (activeKey == key &&
                snapshot.playlistId == key.playlistId &&
                snapshot.profileId == key.profileId &&
                MyListMovePolicy.canInstall(
                    captured = completionEnvironment,
                    current = latestEnvironmentOf(latestCompletionEnvironment),
                    picked = target.id,
                    selected = selectedIdOf(selectedId),
                    original = displayedIds,
                    visible = displayedRowsOf(displayedRows)[rowIndex],
                )
            ) {
                // If pickup returns null, no session is set and no toast is shown.
                ReorderDraft.pickup(displayedIds, target.id)?.let {
                    setMoveSession(
                        moveSession,
                        MyListMoveSession(
                            snapshot,
                            it,
                            rowIndex,
                            completionEnvironment,
                            originState,
                            captureKeysOf(captureKeys),
                        ),
                    )
                }
            } else android.widget.Toast.makeText(
                context,
                "Library changed. Re-open Move to refresh.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not reported by the generic failure toast below.
            throw cancelled
        } catch (_: Exception) {
            android.widget.Toast.makeText(
                context,
                "Could not start Move. Please try again.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // Runs on success, failure and cancellation, so capturingMove never stays true and
            // blocks later pickups.
            setCapturingMove(capturingMove, false)
            setCaptureRow(captureRow, null)
        }
    }
}

/*
 * Takes one-value snapshots of playlist, profile, category and parental-control flows, awaiting
 * each in turn.
 */
// Gathers the first emitted values from the repository and settings flows into a single list, in a fixed order.
private suspend fun MyListPage_readbackMove_policy(repository: QRepository, store: SettingsStore): List<Any?> {
    // Slot positions are fixed, so callers read results by index.
    val values = arrayOfNulls<Any>(8)
    // activePlaylist is awaited twice, so slots 0 and 2 can reflect different emissions.
    values[0] = repository.activePlaylist.first()?.id
    values[1] = store.activeProfileId.first()
    values[2] = repository.activePlaylist.first()
    values[3] = repository.hiddenCategoryIds.first()
    values[4] = store.parentalEnabled.first()
    values[5] = repository.liveCategories.first()
    values[6] = repository.movieCategories.first()
    values[7] = repository.seriesCategories.first()
    return values.toList()
}

/*
 * Routes My List actions to their effects: select dispatches a chosen tile by row kind and column,
 * hold prepares a menu target for the focused tile, and change runs a saved edit. Every entry
 * point first checks that the screen is active and that ownsActions permits it for the shared move
 * session and busy flag. Menu helpers only fill the shared target state, and only for items of the
 * current playlist. Status strings and callbacks hand everything else to the caller. change sets
 * busy before launching and clears it in finally, so edits never overlap.
 */
// Runs one verified change at a time; the result is only shown while the list scope is still the same.
private fun change(
    active: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    key: MyListScopeKey,
    repository: QRepository,
    store: SettingsStore,
    context: Context,
    message: String,
    write: suspend () -> Boolean,
    verify: suspend () -> Boolean
) {
    // A second request while one is pending is dropped, not queued. busy is set before launch, so
    // a repeated call made before the coroutine starts is refused too.
    if (busy.value || !active) return
    busy.value = true
    scope.launch {
        try {
            // verifiedChange receives the scope key, a supplier of the current key, the write and
            // the check. Its Boolean picks the success message or the failure text below.
            val changed = MyListPolicy.verifiedChange(
                key,
                { currentKey(repository, store) },
                write,
                verify
            )
            // If the current key no longer equals key, the outcome stays silent, so a message
            // about an earlier list scope never appears over a different one.
            if (currentKey(repository, store) == key) {
                Toast.makeText(
                    context,
                    if (changed) message else "Change not saved. Please try again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (expected: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled. Without this, the
            // generic catch below would swallow it and show a failure toast.
            throw expected
        } catch (error: Exception) {
            // A thrown write or verify is reported like an unverified change, under the same scope
            // check.
            if (currentKey(repository, store) == key) {
                Toast.makeText(context, "Change not saved. Please try again.", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Cleared on every path, cancellation included, so later changes are accepted again.
            busy.value = false
        }
    }
}

private fun channelMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    channel: Channel,
    target: MutableState<MyListTarget?>
) {
    // Channels always get LIVE kind and the "channel" source. A channel from another playlist
    // leaves target unchanged.
    if (!active || !ownsActions(session, busy) || channel.playlistId != playlistId) return
    target.value = MyListTarget(
        channel.id,
        channel.name,
        MediaKind.LIVE,
        "channel"
    )
}

private fun categoryMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    category: Category,
    source: String,
    target: MutableState<MyListTarget?>
) {
    // Unlike channelMenu, the kind comes from the category and the source from the caller; hold
    // passes "group".
    if (!active || !ownsActions(session, busy) || category.playlistId != playlistId) return
    target.value = MyListTarget(category.id, category.name, category.kind, source)
}

private fun vodMenu(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    item: VodItem,
    target: MutableState<MyListTarget?>
) {
    // Only movies and series of this playlist get a menu. Any other kind leaves target as it was.
    if (!active || !ownsActions(session, busy) || item.playlistId != playlistId || item.kind !in listOf(MediaKind.MOVIE, MediaKind.SERIES)) return
    target.value = MyListTarget(item.id, item.name, item.kind, "vod")
}

private fun openCategory(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    playlistId: String,
    groupIds: HashSet<String>,
    category: Category,
    groups: Boolean = false,
    onCategory: (Category) -> Unit
) {
    // Only categories whose id is in groupIds open. When groups is true, the callback gets a copy
    // whose id is mapped by MyListPolicy.groupId, with the other fields kept.
    if (!ownsActions(session, busy) || !active || category.playlistId != playlistId || category.id !in groupIds) return
    onCategory(if (groups) category.copy(id = MyListPolicy.groupId(category.id)) else category)
}

private fun hold(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    nav: MutableState<NavState>,
    status: MutableState<String?>,
    playlistId: String,
    kinds: List<Int>,
    channels: List<Channel>,
    categories: List<Category>,
    movies: List<VodItem>,
    series: List<VodItem>,
    target: MutableState<MyListTarget?>,
    row: Int = nav.value.rowIndex,
    item: Int = nav.value.itemIndex
) {
    if (!ownsActions(session, busy)) return
    if (nav.value.pane != NavPane.Content || !active) return
    // kinds maps a visible row to its row kind. A row index past the end gives null and nothing
    // happens, and kind 4 rows have no branch here.
    when (kinds.getOrNull(row)) {
        // If item equals firstTileIndex(0) nothing happens, because the fallback sits inside the
        // if. Otherwise the channel at item minus contentOffset(0) gets a menu, and an index that
        // finds no channel sets status to "manage-tv".
        0 -> if (item != MyListPreview.firstTileIndex(0)) channels.getOrNull(item - MyListPreview.contentOffset(0))?.let { channel ->
            channelMenu(active, session, busy, playlistId, channel, target)
        } ?: run { status.value = "manage-tv" }
        // Categories start at column 2, so item 3 targets categories[1]. Columns 0 and 1 give a
        // negative index, getOrNull returns null, and status becomes "groups".
        1 -> categories.getOrNull(item - 2)?.let { category ->
            categoryMenu(active, session, busy, playlistId, category, "group", target)
        } ?: run { status.value = "groups" }
        // Kind 2 reads movies and kind 3 reads series, with the same first-tile skip and offset
        // rule as row 0. A miss sets status to "movies" or "series".
        2, 3 -> if (item != MyListPreview.firstTileIndex(kinds[row]!!)) (if (kinds[row] == 2) movies else series)
            .getOrNull(item - MyListPreview.contentOffset(kinds[row]!!))?.let { vod ->
                vodMenu(active, session, busy, playlistId, vod, target)
            } ?: run { status.value = if (kinds[row] == 2) "movies" else "series" }
    }
}

internal fun select(
    active: Boolean,
    session: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    nav: MutableState<NavState>,
    layout: NavLayout,
    paths: List<List<String>>,
    navStatus: MutableState<String?>,
    locked: Boolean,
    status: MutableState<String?>,
    playlistId: String,
    kinds: List<Int>,
    channels: List<Channel>,
    recordings: State<List<RecordingFile>>,
    onHub: (Hub) -> Unit,
    categories: List<Category>,
    onGuide: () -> Unit,
    movies: List<VodItem>,
    series: List<VodItem>,
    onCategory: (Category) -> Unit,
    onMediaKind: (MediaKind) -> Unit,
    onMovies: (String) -> Unit,
    onSeries: (String) -> Unit,
    onPlay: (PlayArgs) -> Unit,
    groupIds: HashSet<String>,
    rowIndex: Int,
    itemIndex: Int,
    focusContent: Boolean
) {
    if (!ownsActions(session, busy)) return
    if (!active || locked) return
    // moveNav runs before the dispatch below, so the nav state already points at rowIndex and
    // itemIndex when a callback fires.
    if (focusContent) moveNav(layout, paths, nav, navStatus, nav.value.copy(pane = NavPane.Content, rowIndex = rowIndex, itemIndex = itemIndex))
    // Row kinds: 0 live TV, 1 groups, 2 movies, 3 series, 4 recordings.
    when (kinds.getOrNull(rowIndex)) {
        // Columns 0 to 3 are fixed tiles and channels begin at 4, so itemIndex 5 plays
        // channels[1]. Channels of another playlist are ignored.
        0 -> when (itemIndex) {
            0 -> onHub(Hub.Guide)
            1 -> status.value = "add-group"
            2 -> status.value = "manage-tv"
            3 -> onGuide()
            else -> channels.getOrNull(itemIndex - 4)?.let { channel ->
                if (channel.playlistId == playlistId) onPlay(channel.toPlay("mylist"))
            }
        }
        // Categories begin at column 2 and open with groups set, so onCategory receives the
        // group-mapped id.
        1 -> when (itemIndex) {
            0 -> status.value = "add-group"
            1 -> status.value = "groups"
            else -> categories.getOrNull(itemIndex - 2)?.let { category ->
                openCategory(active, session, busy, playlistId, groupIds, category, true, onCategory)
            }
        }
        // Columns 0 to 2 are fixed tiles. Movies start at contentOffset(2), and only items from
        // this playlist reach onMovies; series below follow the same rule.
        2 -> when (itemIndex) {
            0 -> onHub(Hub.Movies)
            1 -> status.value = "movies"
            2 -> onMediaKind(MediaKind.MOVIE)
            else -> movies.getOrNull(itemIndex - MyListPreview.contentOffset(2))?.takeIf { it.playlistId == playlistId }?.let { onMovies(it.id) }
        }
        3 -> when (itemIndex) {
            0 -> onHub(Hub.Series)
            1 -> status.value = "series"
            2 -> onMediaKind(MediaKind.SERIES)
            else -> series.getOrNull(itemIndex - MyListPreview.contentOffset(3))?.takeIf { it.playlistId == playlistId }?.let { onSeries(it.id) }
        }
        // Recordings have no fixed tiles, so itemIndex indexes the list directly. They play as
        // "MOVIE" with the file path, titled by the programme title, or by the file title when
        // that is blank.
        4 -> recordings.value.getOrNull(itemIndex)?.let { recording ->
            onPlay(
                PlayArgs(
                    "MOVIE",
                    recording.id,
                    recording.path,
                    recording.programmeTitle.takeIf { it.isNotBlank() } ?: recording.title,
                    source = "mylist"
                )
            )
        }
    }
}

// The move helpers read and write the page's states through these accessors.
private fun <T> moveSession(state: State<T>): T = state.value
private fun <T> moveSessionOf(state: State<T>): T = state.value
private fun <T> environment(state: State<T>): T = state.value
private fun <T> latestEnvironmentOf(state: State<T>): T = state.value
private fun <T> baseRows(state: State<T>): T = state.value
private fun <T> displayedRows(state: State<T>): T = state.value
private fun <T> displayedRowsOf(state: State<T>): T = state.value
private fun <T> navStateOf(state: State<T>): T = state.value
private fun <T> selectedIdOf(state: State<T>): T = state.value
private fun <T> captureKeysOf(state: State<T>): T = state.value
private fun <T> isCapturingMove(state: State<T>): T = state.value
private fun <T> isMoveStarting(state: State<T>): T = state.value
private fun <T> setMoveSession(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setProjection(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNav(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setNavState(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCaptureRow(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCapturingMove(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setCaptureKeys(state: MutableState<T>, value: T) { state.value = value }

// Takes the target out of My List for the scope's playlist and profile: a TV group leaves the
// favourite TV groups, a channel, film or series leaves the favourites (setFavourite answers the
// favourite state it reads back, so a removal has worked when it answers false).
private suspend fun QRepository.removeFromMyList(key: MyListScopeKey, target: MyListTarget): Boolean =
    if (target.type == "group") setFavouriteTvCategory(key.playlistId, target.id, false, key.profileId)
    else !setFavourite(target.id, target.kind, false, key.profileId)

// Puts a removed target back into My List for the same playlist and profile.
private suspend fun QRepository.restoreToMyList(key: MyListScopeKey, target: MyListTarget): Boolean =
    if (target.type == "group") setFavouriteTvCategory(key.playlistId, target.id, true, key.profileId)
    else setFavourite(target.id, target.kind, true, key.profileId)

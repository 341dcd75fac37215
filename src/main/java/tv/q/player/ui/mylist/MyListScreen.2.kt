/*
 * Builds the "My Q" library page for a TV player. Flows from the repository, the settings store,
 * the playback session and the recording manager are collected, and nothing shows until every
 * source matches the active playlist and profile. The results are filtered into sections for
 * channels, TV groups, movies, series and recordings. Each section becomes a list of ids, the
 * leading action ids first, that drives a D-pad `TvNavFrame`, scroll-following, now/next polling
 * for visible channels, and picker and context-menu overlays. Shared move/capture state gates hub
 * switching, back handling, key tracking and selection throughout.
 */
package tv.q.player.ui.mylist

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavStateSaver
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

@Composable
fun MyListScreen(
    onOpenPlaylist: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    onBack: () -> Unit,
    initialTab: MyListTab = MyListTab.Overview,
) { }

/**
 * Callbacks send every user choice outward. `mini` receives the highlight, cover and click state
 * for the mini preview after each composition.
 */
@Composable
private fun MyListPage(
    onHub: (Hub) -> Unit,
    onOpenVod: (String) -> Unit,
    onOpenRecording: (String) -> Unit,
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
    // `key` on playlist id and profile throws away the remembered flow and its collector whenever
    // either one changes, so `observeVod` is called again; `remember(repo)` alone would keep the
    // old flow. Each new key starts at null, which drops `ready` until fresh data arrives.
    val favMovies by key(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeVod("MOVIE", "FAV") }.collectAsStateWithLifecycle(null)
    }
    val favSeries by key(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeVod("SERIES", "FAV") }.collectAsStateWithLifecycle(null)
    }
    val favChannels by key(activePlaylist?.id, profileId) {
        remember(repo) { repo.observeLiveChannels("FAV") }.collectAsStateWithLifecycle(null)
    }
    // The category lists are keyed only by playlist, while favourite categories and hidden ids
    // below are keyed by the profile as well.
    val liveCategories by key(activePlaylist?.id) { repo.liveCategories.collectAsStateWithLifecycle(null) }
    val movieCategories by key(activePlaylist?.id) { repo.movieCategories.collectAsStateWithLifecycle(null) }
    val seriesCategories by key(activePlaylist?.id) { repo.seriesCategories.collectAsStateWithLifecycle(null) }
    val favouriteTvCategories by key(activePlaylist?.id, profileId) {
        repo.favouriteTvCategories.collectAsStateWithLifecycle(null)
    }
    val hiddenIds by key(activePlaylist?.id, profileId) {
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
        onDispose { session.release("mylist") }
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
    var moving by remember { mutableStateOf<MyListMoveSession?>(null) }
    var capturingMove by remember { mutableStateOf(false) }
    var pendingMoveRow by remember(activeId, profileId) { mutableStateOf<Int?>(null) }
    var captureJob by remember { mutableStateOf<Job?>(null) }
    var moveKeys by remember { mutableStateOf(MyListMoveKeys()) }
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
    val currentEnvironment by rememberUpdatedState(environment)
    val baseIds = remember(channels, groups, movies, series) {
        listOf(channels.map { it.id }, groups.map { it.id }, movies.map { it.id }, series.map { it.id })
    }
    val currentBaseIds by rememberUpdatedState(baseIds)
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
    var projection by remember { mutableStateOf<MyListProjection?>(null) }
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
        val order = shownSession?.takeIf { it.row == row }?.order
            ?: projection?.takeIf { it.environment == environment }?.rows?.getOrNull(row)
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
    val currentPreviewIds by rememberUpdatedState(previewIds)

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
                    // While the page owns actions, only keys already recorded in `movePressed` are
                    // tracked; otherwise every key is tracked. The returned value consumes tracked
                    // events.
                    val tracked = !(ownsActions() && native.keyCode !in movePressed)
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
    var nav by rememberSaveable(activeId, profileId, stateSaver = NavStateSaver) {
        mutableStateOf(NavState(NavPane.Content, Hub.bar.indexOf(Hub.MyList)))
    }
    // The focused id is remembered so focus can be restored by identity after rows change.
    var selectedId by rememberSaveable(activeId, profileId) { mutableStateOf<String?>(null) }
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
        nav.itemIndex >= MyListNavigation.actionCount(nav.rowIndex)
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
    var bulkBusy by remember(scopeKey) { mutableStateOf(false) }
    var bulkSnapshot by remember(scopeKey) { mutableStateOf<QRepository.MyListBulkSnapshot?>(null) }
    var bulkSession by remember(scopeKey) { mutableStateOf<QRepository.MyListAutosaveSession?>(null) }
    var bulkSelected by remember(scopeKey) { mutableStateOf<Set<String>>(emptySet()) }
    var bulkError by remember(scopeKey) { mutableStateOf<String?>(null) }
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
    val overlayOpen = target != null || picker != null

    fun openLive() {
        val channel = watching ?: return
        if (moving != null || capturingMove) return
        onPlay(PlayArgs(channel))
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
        val index = item - MyListNavigation.actionCount(row)
        target = when (visibleRows.getOrNull(row)) {
            0 -> channelItems.getOrNull(index)?.let { MyListTarget("channel", it.id, it.name) }
            1 -> previewGroups.getOrNull(index)?.let { MyListTarget("group", it.id, it.name) }
            2 -> movieItems.getOrNull(index)?.let { MyListTarget("vod", it.id, it.name) }
            3 -> seriesItems.getOrNull(index)?.let { MyListTarget("vod", it.id, it.name) }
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
    // content pane, and with a channel to watch.
    SideEffect {
        mini.highlighted = !overlayOpen && nav.pane == NavPane.Content && watching != null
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
    // Keys are tracked while the page owns actions, or while a key recorded earlier is still held,
    // so its UP is matched. Only a capture consumes them; during a move they continue to the nav
    // frame.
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
                capturingMove && tracked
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
                            "add-tv" -> onBrowse(MediaKind.LIVE)
                            "add-group" -> picker = "add-group"
                            "manage-tv" -> picker = "manage-tv"
                            "guide" -> onGuide()
                            else -> channelItems.firstOrNull { it.id == id }?.let { onPlay(PlayArgs(it)) }
                        }
                        1 -> when (id) {
                            "add-group-arrange" -> picker = "add-group"
                            "manage-group" -> picker = "manage-groups"
                            else -> groups.firstOrNull { it.id == id }?.let(onCategory)
                        }
                        // An id that matches a movie opens it; any action slot opens movie
                        // browsing. `id!!` is reached only when a match exists, so it is never
                        // null there.
                        2 -> if (movieItems.any { it.id == id }) onOpenVod(id!!) else onBrowse(MediaKind.MOVIE)
                        3 -> if (seriesItems.any { it.id == id }) onOpenVod(id!!) else onBrowse(MediaKind.SERIES)
                        // The "saved-none" placeholder matches no recording, so selecting it does
                        // nothing.
                        4 -> recordingFiles.firstOrNull { it.id == id }?.let { onOpenRecording(it.id) }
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
                    Text(
                        "My Q",
                        Modifier.padding(start = 16.dp),
                        color = q.text,
                        fontSize = 29.sp,
                        fontFamily = Outfit,
                    )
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
                    null,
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
                    { entryId, saved ->
                        if (ready && !bulkBusy && moving == null && !capturingMove && bulkSession != null) {
                            bulkError = null
                            bulkSelected = if (saved) bulkSelected + entryId else bulkSelected - entryId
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
                                target = MyListTarget("vod", item.id, item.name)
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
                    if (item.id == "move") pendingMoveRow = visibleRows.getOrNull(nav.rowIndex)
                    target = null
                },
                { target = null },
                null,
                if (current.type == "group") "Individually saved channels remain in My Q." else "Back closes without changes",
            )
        }
    }
}

/*
 * Renders the movie or series browse screen: a category rail, a poster grid and a live-channel
 * preview, all steered by one saveable NavState that key, touch and menu callbacks rewrite.
 * Category rows are the view model's categories narrowed to the active playlist's library scope
 * and ordered by stored preferences, while grid items are narrowed by visibility and the selected
 * category and then ordered asynchronously. A chain of LaunchedEffects keeps nav consistent as
 * data arrives: they restore a held cursor on re-entry, apply a start-category intent, keep the
 * same item focused, clamp to the layout and scroll the grid to follow focus. On leaving, the
 * cursor is stored in VodBrowseHold before the playback session is released.
 */
package tv.q.player.ui.vod

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.MediaKind
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.home.HomeScanCard
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.compose.koinInject
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.CategoryRailWidth
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.browse.NavThreePane
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.browse.vodCategories
import tv.q.player.ui.components.ArtworkPrefetch
import tv.q.player.ui.components.ArtworkWindow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.home.CategoryIntentPolicy
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.home.rememberCategoryLibraryActions
import tv.q.player.ui.input.TouchMove
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.boundedIndex
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.nav.keyToDpad
import tv.q.player.ui.nav.navStateSaver
import tv.q.player.ui.theme.LocalQ

/**
 * Back reaches onBack only when no open menu, move, busy filter or focused filter bar claims it
 * first; startCategory is an optional category to open on entry.
 */
@Composable
internal fun GridPage(
    hub: Hub, onHub: (Hub) -> Unit, onOpen: (String) -> Unit,
    onPlayLive: (PlayArgs) -> Unit, vm: VodViewModel, startCategory: String,
    onManagePlaylist: (String) -> Unit, onBack: () -> Unit,
) {
    val categoryActions: CategoryLibraryActions = rememberCategoryLibraryActions()
    val repo: QRepository = koinInject()
    val p: SettingsStore = koinInject()
    val libraryScope by repo.libraryScope.collectAsStateWithLifecycle(initialValue = null)
    val activePlaylist by repo.activePlaylist.collectAsStateWithLifecycle(initialValue = null)
    val visibility by repo.categoryVisibility.collectAsStateWithLifecycle()
    // Compared with each category's and item's kind name, so it must match those names exactly.
    val kind = if (hub == Hub.Series) "SERIES" else "MOVIE"
    // Filters only apply when the library scope belongs to the active playlist.
    val filterScope = libraryScope?.takeIf { it.playlistId == activePlaylist?.id }?.let {
        VodCategoryFilters.Scope(it.playlistId, it.profileId, kind)
    }
    // The filter actions below are created once per repo and settings store, so they read the
    // scope through this holder and always compare against the current scope, not the one present
    // when they were built.
    val latestFilterScope = rememberUpdatedState(filterScope)
    val filterActions = remember(repo, p) {
        VodFilterActions(repo, p) { scope -> VodCategoryFilters.same(scope, latestFilterScope.value) }
    }
    // With no scope the key is empty; each preference flow is rebuilt when the key changes, and
    // until it emits, mode reads "playlist" and the manual and used lists read as empty.
    val preferenceKey = filterScope?.key() ?: ""
    val modeFlow = remember(preferenceKey) { p.vodCategoryPreference(preferenceKey, "mode") }
    val mode by modeFlow.collectAsStateWithLifecycle("playlist")
    val manualFlow = remember(preferenceKey) { p.vodCategoryPreference(preferenceKey, "manual") }
    val manual by manualFlow.collectAsStateWithLifecycle("")
    val usedFlow = remember(preferenceKey) { p.vodCategoryPreference(preferenceKey, "used") }
    val used by usedFlow.collectAsStateWithLifecycle("")

    val items by vm.items.collectAsStateWithLifecycle()
    val cats by vm.categories.collectAsStateWithLifecycle()
    val selected by vm.selectedCategory.collectAsStateWithLifecycle()
    val tokens = LocalQ.current
    val ctx = LocalContext.current
    val favIds by vm.favouriteIds.collectAsStateWithLifecycle()
    val livePresence by vm.nowById.collectAsStateWithLifecycle()
    val watchById by vm.watchById.collectAsStateWithLifecycle()
    val session: PlaybackSession = koinInject()
    val preview by session.preview.collectAsStateWithLifecycle()
    // Move state: moveIds holds the pending manual order while a category is being moved, and
    // moveEnvironment is the snapshot that the effect keyed on currentMoveEnvironment compares
    // against.
    var moveIds by remember { mutableStateOf<List<String>?>(null) }
    var moveTarget by remember { mutableStateOf<String?>(null) }
    var moveScope by remember { mutableStateOf<VodCategoryFilters.Scope?>(null) }
    var movePickupNav by remember { mutableStateOf<NavState?>(null) }
    var movePickupFocused by remember { mutableStateOf(false) }
    var moveEnvironment by remember { mutableStateOf<List<Any?>?>(null) }
    var filtersFocused by remember { mutableStateOf(false) }
    var filterBusy by remember { mutableStateOf(false) }
    var menuScope by remember { mutableStateOf<VodCategoryFilters.Scope?>(null) }
    var menuCategory by remember { mutableStateOf<CatRow?>(null) }
    // Keeps only categories of the scoped playlist and kind for which actual is true, so the rows
    // shown here come only from the scoped playlist.
    val scopedCats = remember(cats, filterScope) {
        cats.filter {
            it.playlistId == filterScope?.playlist && it.kind.name == kind &&
                VodCategoryFilters.actual(it.id)
        }
    }
    // While a move is in progress the pending manual order replaces the stored one.
    val catRows = remember(scopedCats, mode, manual, used, moveIds) {
        vodCategories(
            VodCategoryFilters.arrange(
                scopedCats,
                if (moveIds != null) "manual" else mode,
                moveIds ?: VodCategoryFilters.decode(manual),
                VodCategoryFilters.decode(used),
            )
        )
    }
    // Same ordering as catRows but ignoring any pending move; a scope change picks its category
    // from these rows.
    val authoritativeRows = remember(scopedCats, mode, manual, used) {
        vodCategories(
            VodCategoryFilters.arrange(
                scopedCats,
                mode,
                VodCategoryFilters.decode(manual),
                VodCategoryFilters.decode(used),
            )
        )
    }
    // Compared by list equality, so a change to the scope, the categories, any preference or
    // visibility restarts the effect that drops a pending move.
    val currentMoveEnvironment = listOf(filterScope, scopedCats, mode, manual, used, visibility)
    val seriesNotMovies = hub == Hub.Series
    var initialIntentConsumed by rememberSaveable { mutableStateOf(false) }
    // Read once per composition entry; remember also makes consumeReturn run only on the first
    // composition, not on every recomposition.
    val held = remember { VodBrowseHold.peek(seriesNotMovies) }
    val exactEntry = remember {
        val returning = VodBrowseHold.consumeReturn(seriesNotMovies)
        VodBrowseHold.shouldRestore(
            CategoryIntentPolicy.restoreAllowed(startCategory, initialIntentConsumed, returning),
            held?.vodId,
        )
    }
    val categoryIntent = remember {
        CategoryIntentPolicy.target(startCategory, exactEntry, held?.categoryId)
    }
    // Saveable, so after the intent is consumed a configuration change does not apply it again; an
    // exact restore re-arms it regardless.
    var intentPending by rememberSaveable {
        mutableStateOf(categoryIntent != null && (exactEntry || !initialIntentConsumed))
    }
    // While true, clamping, focus-following scrolls and item zeroing are held back until the held
    // item lands in the grid.
    var restoring by remember { mutableStateOf(exactEntry) }
    var sortArmed by remember { mutableStateOf(false) }
    var sortLanding by remember { mutableStateOf(false) }
    var sort by rememberSaveable { mutableStateOf(VodSort.Mode.Playlist) }
    var sortRevision by rememberSaveable { mutableStateOf(0) }
    // Example: with selected "12" only items whose categoryId is "12" pass; with no selection or
    // an id that is not actual, every visible item of the playlist and kind passes. Items also
    // need visibility to name their playlist and their category not to be excluded.
    val source = remember(items, filterScope?.playlist, kind, visibility, selected) {
        items.filter { item ->
            val category = selected
            item.playlistId == filterScope?.playlist && item.kind.name == kind &&
                visibility?.playlistId == item.playlistId &&
                item.categoryId !in (visibility?.excluded ?: emptySet()) &&
                (category == null || !VodCategoryFilters.actual(category) || item.categoryId == selected)
        }
    }
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // On a compact layout the rail width passed is 0, so the grid's column count is computed from
    // the full screen width.
    val phone = TouchMove.compactBrowse(!listsFollowFinger(), screenWidthDp)
    val gridColumns = remember(screenWidthDp, phone) {
        VodPosterStyle.columns(screenWidthDp, if (phone) 0 else CategoryRailWidth.value.toInt())
    }
    // Any key change restarts the producer and drops an arrangement still in flight; bumping
    // sortRevision re-arranges with the same sort mode.
    val arranged by produceState(emptyList<VodItem>(), source, sort, selected, sortRevision) {
        value = vm.browseOrder.arrangeOnWorker(source, sort, selected ?: "ALL", sortRevision)
    }
    // The arrangement can lag behind source, so shown re-filters it against the current source ids
    // and playlist and never displays items that source no longer contains.
    val sourceItemIds = remember(source) { source.mapTo(HashSet()) { it.id } }
    val shown = remember(arranged, sourceItemIds, filterScope?.playlist) {
        arranged.filter { it.id in sourceItemIds && it.playlistId == filterScope?.playlist }
    }
    // Keyed on counts and columns only, so reordering without a size change keeps the same layout.
    val layout = remember(catRows.size, shown.size, gridColumns) {
        NavLayout(
            NavLayout.Kind.Movies,
            categoryCount = catRows.size,
            itemCount = shown.size,
            columns = gridColumns,
            wrap = true,
            hasMini = true,
        )
    }
    // Starts from the held cursor only on an exact return; otherwise it opens on VodOpen.startPane
    // at the first category.
    val navHold = rememberSaveable(stateSaver = navStateSaver) {
        mutableStateOf(
            if (exactEntry && held != null) {
                NavState(pane = held.pane, categoryIndex = held.categoryIndex, itemIndex = held.itemIndex)
            } else {
                NavState(pane = VodOpen.startPane, categoryIndex = 0)
            }
        )
    }
    var nav by navHold
    var menu by remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menuIndex by remember { mutableStateOf(0) }
    var menuTitle by remember { mutableStateOf("OPTIONS") }
    var menuMode by remember { mutableStateOf("item") }
    // The filter bar only counts as focused while the Mini pane is current.
    val filtersActive = filtersFocused && nav.pane == NavPane.Mini
    val moving = moveIds != null
    val filterKeys = remember { VodFilterKeys() }
    var lastCategoryRows by remember { mutableStateOf(emptyList<String>()) }
    var lastFilterScope by remember { mutableStateOf<VodCategoryFilters.Scope?>(null) }
    // Any scope change closes the menu, unfocuses filters and drops a pending move.
    // lastFilterScope only records non-null scopes, so A to null to B counts as a change while A
    // to null to A does not.
    /**
     * Drops any move in progress without checking it, closes the menu and returns focus to the
     * categories pane.
     */
    fun discardMove() {
        // While nothing around the move changed, focus goes back to where the move was picked up.
        val original = movePickupNav?.takeIf { moveEnvironment == currentMoveEnvironment }
        filtersFocused = original != null && movePickupFocused
        moveIds = null
        moveTarget = null
        moveScope = null
        movePickupNav = null
        moveEnvironment = null
        movePickupFocused = false
        menu = null
        // The layout is copied with the current row count so that clamp keeps the category index
        // within the rows that exist now.
        nav = original ?: clamp(nav.copy(pane = NavPane.Categories), layout.copy(categoryCount = catRows.size))
        // The rows fall back to the stored order. Passes null when the focused row is "ALL" or when
        // no row exists at that index.
        vm.selectCategory(authoritativeRows.getOrNull(nav.categoryIndex)?.id?.takeUnless { it == "ALL" })
    }

    fun openFocused() {
        // An empty list, or an index past its end, returns before anything is saved or opened.
        val focused = shown.getOrNull(nav.itemIndex) ?: return
        // Stores the category id (or "ALL" when no row exists), both indices, the pane and the
        // focused item id, keyed by the series flag.
        VodBrowseHold.save(
            seriesNotMovies,
            VodBrowseHold.Cursor(
                catRows.getOrNull(nav.categoryIndex)?.id ?: "ALL",
                nav.categoryIndex,
                focused.id,
                nav.pane,
                nav.itemIndex,
            ),
        )
        VodBrowseHold.markOpened(seriesNotMovies)
        onOpen(focused.id)
    }
    LaunchedEffect(filterScope) {
        menu = null
        filtersFocused = false
        if (moving) {
            discardMove()
        }
        // A different library scope sends focus back to the category rail.
        if (lastFilterScope != null && lastFilterScope != filterScope) {
            restoring = false
            nav = clamp(
                nav.copy(pane = NavPane.Categories),
                layout.copy(categoryCount = authoritativeRows.size),
            )
            // Row id "ALL" maps to no selection.
            vm.selectCategory(authoritativeRows.getOrNull(nav.categoryIndex)?.id?.takeIf { it != "ALL" })
        }
        if (filterScope != null) lastFilterScope = filterScope
    }
    LaunchedEffect(currentMoveEnvironment) {
        // A move being saved (finishMove, filterBusy) changes the environment itself and is left to end.
        if (moveIds != null && !filterBusy && moveEnvironment != currentMoveEnvironment) {
            discardMove()
        }
    }
    var previousShown by remember { mutableStateOf(emptyList<VodItem>()) }
    var previousSort by remember { mutableStateOf(sort) }
    var previousSortRevision by remember { mutableStateOf(sortRevision) }
    var previousCategory by remember { mutableStateOf(selected) }
    // Keep the focused item under focus when the list changes without a new sort or category.
    LaunchedEffect(shown) {
        if (previousSort == sort && previousSortRevision == sortRevision &&
            previousCategory == selected && nav.pane == NavPane.Content
        ) {
            // Example: the focused item "x" sat at index 5 and an insert before it moves it to 6,
            // so itemIndex becomes 6 and focus stays on "x".
            val focusedId = previousShown.getOrNull(nav.itemIndex)?.id
            val index = shown.indexOfFirst { it.id == focusedId }
            if (index >= 0 && index != nav.itemIndex) {
                nav = nav.copy(itemIndex = index)
            }
        }
        // Snapshots taken after every run, so the next run can tell a plain data change from a
        // sort or category change.
        previousShown = shown
        previousSort = sort
        previousSortRevision = sortRevision
        previousCategory = selected
    }
    val scope = rememberCoroutineScope()
    // Skipped during a restore, because the held indices may exceed a layout built before the data
    // has loaded.
    LaunchedEffect(layout) {
        if (restoring) return@LaunchedEffect
        nav = clamp(nav, layout)
    }
    // Read from onDispose, so it must hold the cursor at disposal time rather than at first
    // composition; a missing row falls back to "ALL".
    val latestCursor = rememberUpdatedState(
        VodBrowseHold.Cursor(
            catRows.getOrNull(nav.categoryIndex)?.id ?: "ALL",
            nav.categoryIndex,
            shown.getOrNull(nav.itemIndex)?.id,
            nav.pane,
            nav.itemIndex,
        )
    )
    // Unit key: the session is acquired once on entry, and on leaving the cursor is held before
    // the session is released.
    DisposableEffect(Unit) {
        session.acquire("vod")
        session.setMuted(false)
        GridPageDisposeEffect(seriesNotMovies, latestCursor, session)
    }
    // Uses the last live channel when no preview channel is set; with neither, now-and-next is
    // empty.
    val watching = preview.channel ?: session.lastLive
    val watchingNow = watching?.let { livePresence[it.id] } ?: NowNext(null, null)
    var storyById by remember { mutableStateOf(emptyMap<String, String>()) }
    val focused = shown.getOrNull(nav.itemIndex)
    val posters = remember(shown) { shown.map { it.poster } }
    // Recomputed as focus moves, so posters near the focused index keep being prefetched.
    val artwork = remember(posters, nav.itemIndex, gridColumns) {
        ArtworkWindow.urls(posters, nav.itemIndex, gridColumns * 4, gridColumns)
    }
    ArtworkPrefetch(artwork, 256, 384)
    // Keyed on the focused id, so moving focus within 280 ms cancels the wait before any fetch. A
    // failed or blank plot is not cached, so it is tried again the next time the item is focused.
    LaunchedEffect(focused?.id) {
        val item = focused ?: return@LaunchedEffect
        if (!VodBrowse.needsStory(item)) return@LaunchedEffect
        if (storyById[item.id] != null) return@LaunchedEffect
        delay(280L)
        val detail = runCatching { vm.detail(item.id) }.getOrNull()
        val story = detail?.plot?.takeIf { it.isNotBlank() }
        if (story != null) {
            storyById = storyById + (item.id to story)
        }
    }
    val scan = VodBrowse.scan(focused, focused?.id?.let { storyById[it] })
    // While restoring, moves rail focus to the held category once that row appears, which may take
    // several row updates.
    LaunchedEffect(catRows, held?.categoryId, restoring) {
        if (!restoring) return@LaunchedEffect
        val categoryId = held?.categoryId ?: return@LaunchedEffect
        val index = catRows.indexOfFirst { it.id == categoryId }
        if (index >= 0 && nav.categoryIndex != index) {
            nav = nav.copy(categoryIndex = index)
        }
    }
    // A pending intent waits until its category row exists, then focuses it on the rail and marks
    // the intent consumed; every later run skips this branch.
    LaunchedEffect(nav.categoryIndex, catRows, moving) {
        if (moving) return@LaunchedEffect
        if (intentPending) {
            val index = catRows.indexOfFirst { it.id == categoryIntent }
            if (index < 0) return@LaunchedEffect
            nav = nav.copy(pane = NavPane.Categories, categoryIndex = index, itemIndex = 0)
            vm.selectCategory(categoryIntent)
            initialIntentConsumed = true
            intentPending = false
            return@LaunchedEffect
        }
        val categoryIds = catRows.map { it.id }
        // Example: selected "7" moves from row 3 to row 1 after a reorder, so categoryIndex
        // becomes 1. An id no longer present maps to row 0, and landing on row 0 also resets the
        // item index.
        if (lastCategoryRows.isNotEmpty() && lastCategoryRows != categoryIds && !restoring) {
            val index = categoryIds.indexOf(selected ?: "ALL").coerceAtLeast(0)
            nav = nav.copy(categoryIndex = index, itemIndex = if (index != 0) nav.itemIndex else 0)
        }
        lastCategoryRows = categoryIds
        // Otherwise the focused row drives the selection, so moving along the rail changes the
        // grid's category.
        val id = catRows.getOrNull(nav.categoryIndex)?.id ?: return@LaunchedEffect
        val category = if (id == "ALL") null else id
        if (category != selected) {
            vm.selectCategory(category)
            if (VodBrowseHold.shouldZeroItemOnCategoryChange(restoring)) {
                nav = nav.copy(itemIndex = 0)
            }
        }
    }
    // Records the selected category as used for the scope; cancellation is rethrown so the effect
    // stops when its keys change.
    LaunchedEffect(selected, filterScope) {
        val usedScope = filterScope
        val category = selected
        if (usedScope != null && category != null && VodCategoryFilters.actual(category)) {
            try {
                filterActions.used(usedScope, category)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Usage bookkeeping is best effort.
            }
        }
    }

    val gridState = rememberLazyGridState()
    // Derived so that only a change in the viewport offsets restarts the follow effect, not every
    // layout pass.
    val viewport by remember {
        derivedStateOf {
            val info = gridState.layoutInfo
            info.viewportStartOffset to info.viewportEndOffset
        }
    }
    val fingerScroll = listsFollowFinger()
    // Scrolls the grid just enough to keep the focused item in view when lists do not follow the
    // finger, and stays idle during restores, pending intents and sort landings.
    LaunchedEffect(
        fingerScroll, nav.pane, nav.itemIndex, shown, gridColumns, viewport, restoring, intentPending, sortLanding,
    ) {
        if (fingerScroll) return@LaunchedEffect
        if (nav.pane != NavPane.Content || restoring || intentPending || sortLanding) return@LaunchedEffect
        val index = boundedIndex(nav.itemIndex, shown.size) ?: return@LaunchedEffect
        val id = shown[index].id
        // Only a visible item with both the same index and the same key is measured, so a stale
        // slot left over after the list changes is not taken for the target.
        fun follow(info: LazyGridLayoutInfo): VodGridViewport.Follow = VodGridViewport.follow(
            index,
            shown.size,
            info.viewportStartOffset,
            info.viewportEndOffset,
            info.visibleItemsInfo
                .filter { it.index == index && it.key == id }
                .map { VodGridViewport.Item(it.index, it.offset.y, it.size.height) },
        )
        var step = follow(gridState.layoutInfo)
        // An off-screen target is scrolled into the layout first, then measured again.
        if (step.materializeIndex != null) {
            gridState.scrollToItem(step.materializeIndex!!)
            // Waits up to one second for the target to be laid out; if it never shows up, the
            // effect gives up without scrolling.
            val measured = withTimeoutOrNull(1000L) {
                snapshotFlow { gridState.layoutInfo }.first { info ->
                    info.visibleItemsInfo.any { it.index == index && it.key == id }
                }
            } ?: return@LaunchedEffect
            step = follow(measured)
        }
        if (step.delta != 0f) {
            gridState.scrollBy(step.delta)
        }
    }
    // When shouldLandOnSort rejects the current armed flag, this run only arms it; otherwise a
    // sort change moves focus to sortLandIndex and scrolls to the top.
    LaunchedEffect(sort) {
        if (!VodBrowseHold.shouldLandOnSort(sortArmed)) {
            sortArmed = true
            return@LaunchedEffect
        }
        try {
            nav = nav.copy(itemIndex = VodBrowse.sortLandIndex())
            runCatching { gridState.scrollToItem(0) }
        } finally {
            // Cleared in finally so the follow effect resumes even if landing is cancelled or
            // scrolling fails.
            sortLanding = false
        }
    }
    // Ends the restore once readyToLand reports the held item's position in the loaded grid; with
    // nothing held, the restore ends at once.
    LaunchedEffect(shown.size, selected, restoring) {
        if (!restoring) return@LaunchedEffect
        val cursor = held
        if (cursor == null) {
            restoring = false
            return@LaunchedEffect
        }
        val target = VodBrowseHold.readyToLand(
            selected, cursor.categoryId, shown.map { it.id }, cursor.vodId,
        ) ?: return@LaunchedEffect
        nav = nav.copy(pane = NavPane.Content, itemIndex = target)
        // A failed scroll is ignored so the restore still finishes.
        runCatching { gridState.scrollToItem(target) }
        restoring = false
    }
    fun applyVodMenu(item: TvMenuItem) {
        // Ignore menu actions while a filter change is running.
        if (filterBusy) return
        if (menuMode == "category") {
            // Category-list menu: act only while the scope it was opened for is still the current one.
            val captured = menuScope
            val target = VodCategoryFilters.target(captured, menuCategory?.id, scopedCats)
            // The menu closes first, so it also closes when the scope check below rejects the action.
            menu = null
            // Acts only if the scope has not changed since the menu opened and is not null.
            if (!VodCategoryFilters.same(captured, filterScope) || captured == null) return
            if (item.id == "manage") {
                onManagePlaylist(captured.playlist)
                return
            }
            if (item.id == "move" && target != null) {
                // Snapshots the current position, focus flag and targets into the move state before
                // focus jumps to the category pane.
                movePickupNav = nav
                movePickupFocused = filtersFocused
                moveEnvironment = currentMoveEnvironment
                moveIds = catRows.map { it.id }.filter(VodCategoryFilters::actual)
                moveTarget = target.id
                moveScope = captured
                filtersFocused = false
                // Focus the row of the category being moved.
                nav = nav.copy(
                    NavPane.Categories,
                    nav.component2(),
                    catRows.indexOfFirst { it.id == target.id }.coerceAtLeast(0),
                )
                return
            }
            if (categoryActions.apply(item.id)) {
                return
            }
            // Set before the launch so further presses are ignored until the finally block clears
            // the flag, whatever the outcome.
            filterBusy = true
            scope.launch {
                val changed = try {
                    when {
                        // Checked again inside the coroutine because the scope may have changed
                        // before it ran.
                        !VodCategoryFilters.same(captured, latestFilterScope.value) -> false
                        // These four ids are stored as the scope's "mode" preference and need no
                        // target category.
                        item.id in listOf("az", "playlist", "used", "manual") ->
                            filterActions.preference(captured, "mode", item.id)
                        target == null -> false
                        else -> filterActions.apply(captured, target, item.id)
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of reporting a failed
                    // update.
                    throw error
                } catch (error: Exception) {
                    // Any other error counts as no change and leads to the failure toast.
                    false
                } finally {
                    filterBusy = false
                }
                // A hidden or locked category leaves the list, so move focus back to the category
                // pane.
                if (changed &&
                    item.id in listOf("hide", "lock") &&
                    VodCategoryFilters.same(captured, latestFilterScope.value)
                ) {
                    filtersFocused = false
                    restoring = false
                    // Resets the third and fifth components to 0 and keeps the second and fourth.
                    nav = nav.copy(NavPane.Categories, nav.component2(), 0, nav.component4(), 0)
                    vm.selectCategory(null)
                }
                Toast.makeText(
                    ctx,
                    if (changed) "Filters updated" else "Could not update filters",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }
        // Menus other than the category menu.
        if (categoryActions.apply(item.id)) {
            // On menus other than the category menu, a handled library action only closes the menu.
            menu = null
            return
        }
        // Null when itemIndex is outside the shown items; the trailer and favourite paths then do
        // nothing for the item.
        val picked = shown.getOrNull(nav.itemIndex)
        if (menuMode == "sort") {
            val mode = VodSort.Mode.fromId(item.id)
            // Picking the current mode again leaves sortLanding false, but the revision still goes
            // up by one.
            sortLanding = mode != sort
            sortRevision += 1
            sort = mode
            menu = null
            // Only the item index changes, to VodBrowse.sortLandIndex().
            nav = nav.copy(itemIndex = VodBrowse.sortLandIndex())
        } else {
            val kindOfItem = if (hub == Hub.Series) MediaKind.SERIES else MediaKind.MOVIE
            val favourite = FavouriteMenu.wanted(item.id)
            if (picked != null && favourite != null) {
                menu = null
                scope.launch {
                    // runCatching turns any failure of setFav other than cancellation into null,
                    // which shows the failure toast.
                    val state = runCatching {
                        vm.setFav(picked.id, kindOfItem, favourite)
                    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
                    Toast.makeText(
                        ctx,
                        if (state == null) "Could not update favourites"
                        else FavouriteMenu.confirmation(kindOfItem, state),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                return
            }
            when (item.id) {
                "trailer" -> {
                    menu = null
                    // The menu closes even when no item is selected and so no trailer opens.
                    picked?.let {
                        YoutubeTrailer.open(ctx, it.youtubeTrailer, it.name, if (seriesNotMovies) "series" else "movie")
                    }
                }
                "play" -> {
                    menu = null
                    openFocused()
                }
                "sort" -> {
                    // Instead of closing, the menu is refilled with the sort modes, focus goes back
                    // to the first entry, and menuMode "sort" sends the next pick to the sort branch.
                    menuTitle = "Sort"
                    menuMode = "sort"
                    menuIndex = 0
                    menu = VodSort.modes(seriesNotMovies).map { TvMenuItem(it.id, it.label) }
                }
            }
        }
    }
    /**
     * Saves the moved order as the manual order of the move's scope;
     * the move state clears whether or not the save succeeds.
     */
    fun finishMove() {
        val completedScope = moveScope
        val ids = moveIds ?: return
        // A commit with no scope, or one made while busy, returns and leaves all move state in place.
        if (completedScope == null || filterBusy) return
        filterBusy = true
        scope.launch {
            val saved = try {
                // Nothing is written if the scope changed while the move was open. The manual order is
                // written first, and mode is set to "manual" only if that write succeeds.
                VodCategoryFilters.same(completedScope, latestFilterScope.value) &&
                    filterActions.preference(completedScope, "manual", VodCategoryFilters.encode(ids)) &&
                    filterActions.preference(completedScope, "mode", "manual")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            } finally {
                filterBusy = false
            }
            moveIds = null
            moveTarget = null
            moveScope = null
            movePickupNav = null
            moveEnvironment = null
            if (!saved) Toast.makeText(ctx, "Could not save category order", Toast.LENGTH_SHORT).show()
        }
    }
    // Makes TvNavFrame ignore navigation while a menu or a busy filter owns input; a move takes the
    // D-pad through onDpad.
    val navBlocked = menu != null || filterBusy
    val modifier = Modifier
        .background(tokens.bg)
        .onPreviewKeyEvent { event ->
            val key = keyToDpad(event.nativeKeyEvent.keyCode)?.name ?: "Other"
            // Every key goes to the filter-key handler first, with unmapped codes sent as "Other"
            // and repeats flagged.
            filterKeys.consume(
                key,
                event.type == KeyEventType.KeyDown,
                event.nativeKeyEvent.repeatCount > 0,
                filterBusy,
                menu != null || moving,
                preferenceKey,
            )
        }
    TvNavFrame(
        layout,
        nav,
        { next ->
            if (menu == null && !filterBusy && !(moving && next.pane != nav.pane)) {
                if (next.pane != NavPane.Mini) filtersFocused = false
                nav = next
            }
        },
        {
            if (moving) finishMove()
            if (!moving && !filterBusy && !filtersActive) {
                // Select opens the focused poster in the grid, or moves from the rail into the
                // grid.
                when (nav.pane) {
                    NavPane.Content -> openFocused()
                    NavPane.Categories -> nav = nav.copy(pane = NavPane.Content)
                    else -> Unit
                }
            }
        },
        {
            // Back unwinds one layer at a time: menu, then move, then filter focus, and only then
            // leaves the screen; a busy filter swallows it.
            when {
                menu != null -> menu = null
                moving -> discardMove()
                filterBusy -> Unit
                filtersActive -> filtersFocused = false
                else -> onBack()
            }
            true
        },
        modifier,
        {
            // Captures the scope and category at opening time, so later menu actions apply to
            // where the menu was opened.
            if (!moving && !filterBusy && !filtersActive && menu == null) {
                menuScope = filterScope
                menuCategory = catRows.getOrNull(nav.categoryIndex)
                menuTitle = "OPTIONS"
                menuMode = if (nav.pane == NavPane.Content) "item" else "category"
                menuIndex = 0
                menu = vodMenuItems(
                    nav.pane,
                    shown.getOrNull(nav.itemIndex),
                    hub,
                    favIds,
                    catRows.getOrNull(nav.categoryIndex),
                    scopedCats,
                    categoryActions,
                )
            }
        },
        {
            // Plays the channel shown in the preview, if there is one.
            if (!moving && !filterBusy && menu == null) {
                watching?.let { onPlayLive(it.toPlay("vod")) }
            }
        },
        onDpad = { dpad ->
            if (moving) {
                // Up and Down carry the moved category along the rail, focus following it; no key
                // leaves the rail while a move runs.
                val ids = moveIds.orEmpty()
                val target = moveTarget
                if (target != null && (dpad == Dpad.Up || dpad == Dpad.Down)) {
                    val next = VodCategoryFilters.move(ids, target, if (dpad == Dpad.Up) -1 else 1)
                    moveIds = next
                    nav = nav.copy(categoryIndex = nav.categoryIndex + next.indexOf(target) - ids.indexOf(target))
                }
                true
            } else if (filtersActive && !filterBusy && menu == null && dpad == Dpad.Left) {
                filtersFocused = false
                true
            } else {
                false
            }
        },
        onHome = {
            if (!moving && !filterBusy && menu == null) onHub(Hub.Home)
        },
        blocked = { navBlocked },
        // The frame takes focus back when the menu overlay closes.
        overlayOpen = menu != null,
    ) {
        NavThreePane(
            catRows,
            selected ?: "ALL",
            nav,
            { id ->
                val index = catRows.indexOfFirst { it.id == id }.coerceAtLeast(0)
                nav = nav.copy(pane = NavPane.Categories, categoryIndex = index, itemIndex = 0)
                vm.selectCategory(if (id == "ALL") null else id)
            },
            { onHub(Hub.Home) },
            {
                // The hub bar and the scan header sit above the grid; the live preview and the
                // filter bar take a column beside it unless the layout is compact.
                Column(Modifier.fillMaxSize()) {
                    DeskHubRow(hub, nav, onHub)
                    VodScanHeader(source, tokens, sort, scan)
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            // A poster's click sets the cursor, then opens it as OK does (the cursor is held).
                            GridPageContent(shown, tokens, gridColumns, gridState, navHold, rememberUpdatedState(watchById), { openFocused() }, rememberUpdatedState(cats))()
                        }
                        if (!phone) {
                            Column(Modifier.width(240.dp).fillMaxHeight().padding(start = 8.dp)) {
                                MiniPreview(
                                    session, watching, watchingNow,
                                    { watching?.let { onPlayLive(it.toPlay("vod")) } },
                                    Modifier.fillMaxWidth().height(135.dp),
                                    highlighted = nav.pane == NavPane.Mini && !filtersActive,
                                )
                                VodFilterBar(
                                    catRows, filtersActive, moving, filterScope, nav, scopedCats, categoryActions, vm, selected,
                                    filterBusy,
                                    onBusyChange = { filterBusy = it },
                                    onFocusChange = { filtersFocused = it },
                                    onMenu = { scope, category, title, mode, items ->
                                        menuScope = scope
                                        menuCategory = category
                                        menuTitle = title
                                        menuMode = mode
                                        menuIndex = 0
                                        menu = items
                                    },
                                )
                            }
                        }
                    }
                }
            },
            homeLabel = "Home",
            compact = phone,
        )
        // The overlay stays drawn while menu is non-null; dismissing it clears menu, which also
        // lifts navBlocked.
        menu?.let { menuItems ->
            TvMenuOverlay(menuTitle, menuItems, menuIndex, { applyVodMenu(it) }, { menu = null })
        }
    }
}

@Composable
fun VodScanStrip(card: HomeScanCard) {
    val q = LocalQ.current
    Row(
        modifier = Modifier.fillMaxSize().padding(top = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With blank or missing artwork, both the poster and its spacer are skipped, so the text
        // column starts at the left edge.
        if (!card.artwork.isNullOrBlank()) {
            Artwork(
                card.artwork,
                card.title,
                Modifier
                    .size(72.dp, 108.dp)
                    .clip(RoundedCornerShape(8.dp)),
                showLabel = false,
            )
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) gives the text column all width left after the poster, which lets the
        // single-line texts ellipsize instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(card.kicker, color = q.ice, fontFamily = outfit, fontSize = 11.sp, letterSpacing = 3.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                card.title,
                color = q.text,
                fontFamily = outfit,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // subtitle is checked with isNotBlank while detail is nullable and uses isNullOrBlank,
            // so detail needs the non-null assertion below.
            if (card.subtitle.isNotBlank()) {
                Text(
                    card.subtitle,
                    color = q.muted,
                    fontFamily = outfit,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Detail is the only multi-line text, capped at five lines with a 16 sp line height
            // before it ellipsizes.
            if (!card.detail.isNullOrBlank()) {
                Text(
                    card.detail!!,
                    color = q.text,
                    fontFamily = outfit,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The scan strip of the focused title, under a line with the title count and the sort order. */
@Composable
private fun VodScanHeader(items: List<VodItem>, tokens: QTokens, sort: VodSort.Mode, scan: HomeScanCard) {
    Column(Modifier.fillMaxWidth().height(132.dp).padding(horizontal = 8.dp)) {
        Text("${items.size} TITLES · ${sort.label}", color = tokens.muted, fontFamily = outfit, fontSize = 11.sp)
        Box(Modifier.weight(1f)) { VodScanStrip(scan) }
    }
}

/**
 * The filter chip under the preview: it names the focused category and opens its filter menu (the
 * category menu) while no move or filter change runs.
 */
@Composable
private fun VodFilterBar(
    rows: List<CatRow>, active: Boolean, moving: Boolean, scope: VodCategoryFilters.Scope?, nav: NavState,
    categories: List<Category>, actions: CategoryLibraryActions, vm: VodViewModel, selected: String?,
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onMenu: (VodCategoryFilters.Scope, CatRow?, String, String, List<TvMenuItem>) -> Unit,
) {
    val tokens = LocalQ.current
    val row = rows.firstOrNull { it.id == (selected ?: "ALL") } ?: rows.getOrNull(nav.categoryIndex)
    NavHighlightBox(
        selected = false,
        focused = active,
        onClick = {
            if (!busy && !moving && scope != null) {
                onFocusChange(true)
                onMenu(scope, row, "Manage filters", "category",
                    vodCategoryMenu(VodCategoryFilters.target(scope, row?.id, categories), actions))
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) {
        Text(
            if (busy) "Updating filters…" else "Filters · ${row?.name ?: "All"}",
            modifier = Modifier.padding(10.dp),
            color = if (scope == null) tokens.muted else tokens.text,
            fontSize = 12.sp,
        )
    }
}

/**
 * The category menu: the move, hide, lock and library actions appear only for a resolved
 * category; the playlist and sort entries are always added.
 */
internal fun vodCategoryMenu(category: Category?, actions: CategoryLibraryActions): List<TvMenuItem> = buildList {
    if (category != null) {
        add(TvMenuItem("move", "Move"))
        addAll(actions.open(category))
        add(TvMenuItem("hide", "Hide category"))
        add(TvMenuItem("lock", "Add to parental lock"))
    }
    add(TvMenuItem("manage", "Manage playlist"))
    add(TvMenuItem("az", "A–Z"))
    add(TvMenuItem("playlist", "Playlist order"))
    add(TvMenuItem("used", "Most used"))
    add(TvMenuItem("manual", "Manual order"))
}

/**
 * The Menu key's entries: on the grid, the focused title's play, My List, trailer and sort
 * entries; elsewhere the focused category's menu. Null when the grid has no focused title.
 */
internal fun vodMenuItems(
    pane: NavPane, item: VodItem?, hub: Hub, favIds: List<String>, row: CatRow?,
    categories: List<Category>, actions: CategoryLibraryActions,
): List<TvMenuItem>? {
    if (pane != NavPane.Content) {
        return vodCategoryMenu(categories.firstOrNull { it.id == row?.id }, actions)
    }
    val focused = item ?: return null
    val kind = if (hub == Hub.Series) MediaKind.SERIES else MediaKind.MOVIE
    return buildList {
        add(TvMenuItem("play", "Play"))
        add(FavouriteMenu.item(focused.id in favIds, kind))
        if (!focused.youtubeTrailer.isNullOrBlank()) add(TvMenuItem("trailer", "Trailer"))
        add(TvMenuItem("sort", "Sort"))
    }
}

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
package tv.q.player.ui.mylist

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.components.Hub
import tv.q.player.ui.home.NavPoster
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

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

// OK on the page: opens the focused hub entry, the mini player's channel or the focused content tile.
private fun onPageCenter(
    nav: MutableState<NavState>,
    onHub: (Hub) -> Unit,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    channel: Channel?,
    onOpenLive: (PlayArgs) -> Unit,
    enabled: Boolean,
    isLive: Boolean,
    isFavourites: Boolean,
    rowSizes: List<Int>,
    onManage: () -> Unit,
    channels: List<Channel>,
    groups: List<String>,
    onOpenVod: (VodItem) -> Unit,
    movies: List<VodItem>,
    series: List<VodItem>,
    layout: NavLayout,
    rowKeys: List<List<String>>,
    overlay: MutableState<String?>,
    menuTarget: MutableState<MyListTarget?>,
    tab: String,
    selectedIds: HashSet<String>,
    onFind: (String) -> Unit,
    onOpenSeries: (VodItem) -> Unit,
    onToast: (String) -> Unit,
    scopeKey: State<MyListScopeKey>,
) {
    // Panes other than Hub, Mini and Content ignore OK.
    when (nav.value.pane) {
        NavPane.Hub -> {
            // getOrNull means a hubIndex outside Hub.bar does nothing instead of throwing.
            Hub.bar.getOrNull(nav.value.hubIndex)?.let { hub ->
                guardedHub(onHub, moveSession, movePending, hub)
            }
        }
        NavPane.Mini -> openLive(channel, moveSession, movePending, onOpenLive)
        // The row and item indices are read from nav at call time, so select acts on the tile
        // focused when OK was pressed.
        NavPane.Content -> select(
            enabled, isLive, isFavourites, rowSizes, onHub, onManage, channels, groups, onOpenVod, movies, series,
            moveSession, movePending, nav, layout, rowKeys, overlay, menuTarget, tab, onOpenLive, selectedIds,
            onFind, onOpenSeries, onToast, scopeKey, nav.value.rowIndex, nav.value.itemIndex
        )
        else -> Unit
    }
}

// Back on the page; always consumed.
private fun onPageBack(
    enabled: Boolean,
    rowSizes: List<Int>,
    scope: CoroutineScope,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    bulkActive: State<Boolean>,
    overlay: MutableState<String?>,
    menuTarget: MutableState<MyListTarget?>,
    arrangeMode: MutableState<Boolean>,
    autosave: MutableState<QRepository.MyListAutosaveSession?>,
    railKey: MutableState<String>,
    nav: MutableState<NavState>,
    layout: NavLayout,
    pageListState: LazyListState,
    railListState: LazyListState,
    onHub: (Hub) -> Unit,
    channel: Channel?,
    onOpenLive: (PlayArgs) -> Unit,
): Boolean {
    // handleBack receives every argument unchanged and in the same order; its own outcome is not
    // used.
    handleBack(
        enabled, rowSizes, scope, moveSession, movePending, saving, bulkActive, overlay, menuTarget, arrangeMode,
        autosave, railKey, nav, layout, pageListState, railListState, onHub, channel, onOpenLive
    )
    return true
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
    railKey: MutableState<String>,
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
                repository.applyMyListBulk(session, changes)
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
            vodMenu(enabled, vodType, moveSession, movePending, menuTarget, item)
        }
    }
}

// Item menu choice: "move" picks the target up, "remove" takes it out of the list.
private fun onMenuAction(
    target: MyListTarget,
    moveSession: MutableState<MyListMoveSession?>,
    movePending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    menuTarget: MutableState<MyListTarget?>,
    enabled: Boolean,
    rowSizes: List<Int>,
    rowKinds: List<Int>,
    scope: CoroutineScope,
    bulkActive: State<Boolean>,
    nav: MutableState<NavState>,
    railKey: MutableState<String>,
    overlay: MutableState<String?>,
    toast: MutableState<String?>,
    repository: QRepository,
    key: MyListScopeKey,
    context: Context,
    store: SettingsStore,
    layoutState: State<NavLayout>,
    autosave: MutableState<QRepository.MyListAutosaveSession?>,
    action: TvMenuItem,
) {
    // The menu is cleared for any action id, so an id other than "move" or "remove" just closes
    // it.
    if (ownsActions(moveSession, movePending) && !saving.value) {
        menuTarget.value = null
        if (action.id == "move") {
            pickupMove(
                enabled, rowSizes, rowKinds, scope, moveSession, movePending, saving, bulkActive, nav, railKey,
                overlay, toast, repository, key, context, store, layoutState, autosave, target
            )
        }
        if (action.id == "remove") {
            // change receives the toast text plus a remove lambda and a restore lambda, both bound
            // to the same target.
            change(
                enabled, scope, saving, key, context, repository, store, "Removed from My Q",
                { repository.removeFromMyList(key, target) },
                { repository.restoreToMyList(target) }
            )
        }
    }
}

/**
 * The toolbar hint switches to move instructions whenever movingKey is non-null; rail tiles are
 * indexed with MyListPreview's offset for the kind.
 */
@Composable
private fun MyListVodRail(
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
    MyListRail(nav, row, keys, modifier = rail, movingKey = movingKey) { index ->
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

/*
 * Turns OK presses and menu picks on the VOD browse screen into changes to Compose state objects
 * that the caller owns and passes in. onGridAction picks one action per press: finish a category
 * move, open the category filter menu, apply the focused menu entry, open search or fullscreen, or
 * open the focused item. applyVodMenu carries out the chosen entry. A category menu can start a
 * move, open management, or launch a coroutine that changes a filter; other menus handle sort,
 * favourites, trailer and play. The shared filterBusy flag blocks input while a filter change
 * runs, and a finally block always clears it.
 */
package tv.q.player.ui.vod

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

/**
 * Drops the new position while a filter change runs, a move is in progress or a menu is open, so
 * focus stays where it was in those cases.
 */
private fun onNavChanged(
 moving: Boolean,
 filterBusy: MutableState<Boolean>,
 menuItems: MutableState<List<TvMenuItem>?>,
 filtersFocused: MutableState<Boolean>,
 navState: MutableState<NavState>,
 nav: NavState,
) {
 if (isFilterBusy(filterBusy) || moving || menuItems.value != null) return
 // Moving through the panes clears the filters-focus flag before the new position is stored.
 setFiltersFocused(filtersFocused, false)
 navState.value = nav
}

private fun onGridAction(
 moving: Boolean,
 filtersRequested: Boolean,
 onHub: (Hub) -> Unit,
 filterBusy: MutableState<Boolean>,
 moveTargets: List<Any>,
 navLayout: NavLayout,
 allVods: List<VodItem>,
 vm: VodViewModel,
 coroutineScope: CoroutineScope,
 moveScope: MutableState<VodCategoryFilters.Scope?>,
 moveRows: MutableState<List<String>>,
 moveTargetsState: MutableState<List<Any>>,
 moveNavState: MutableState<NavState>,
 moveCategoryId: MutableState<String?>,
 navState: MutableState<NavState>,
 moveFocus: MutableState<Boolean>,
 filtersFocused: MutableState<Boolean>,
 restoring: MutableState<Boolean>,
 moveFlag: MutableState<Boolean>,
 latestFilterScope: State<VodCategoryFilters.Scope?>,
 filterActions: VodFilterActions,
 context: Context,
 menuItems: MutableState<List<TvMenuItem>?>,
 filterScope: VodCategoryFilters.Scope?,
 catRows: List<CatRow>,
 filterRows: List<VodItem>,
 filterScopeState: MutableState<VodCategoryFilters.Scope?>,
 categoryState: MutableState<Category?>,
 menuTitle: MutableState<String>,
 menuKind: MutableState<String>,
 menuFocus: MutableState<Int>,
 libraryActions: CategoryLibraryActions,
 onManage: (String) -> Unit,
 vods: List<VodItem>,
 hub: Hub,
 isSeries: Boolean,
 sortMode: MutableState<VodSort.Mode>,
 sortChanged: MutableState<Boolean>,
 menuIndex: MutableState<Int>,
 onSelect: (String) -> Unit,
 channel: Channel,
 onFullscreen: (Channel) -> Unit,
) {
 // Ignore activation while a filter change is running.
 if (isFilterBusy(filterBusy)) return
 // The branches are tried in order, so a pending move takes the press before a filter request, and
 // an open menu takes it before any pane-specific handling.
 when {
 moving -> finishMove(
 moveTargets,
 navLayout,
 allVods,
 vm,
 coroutineScope,
 moveScope,
 moveRows,
 moveTargetsState,
 moveNavState,
 moveCategoryId,
 navState,
 moveFocus,
 filtersFocused,
 restoring,
 moveFlag,
 filterBusy,
 latestFilterScope,
 filterActions,
 context,
 true,
 )
 // The filter menu opens only when no menu is showing; with a menu open, the press falls through
 // and picks that menu's focused entry.
 filtersRequested && menuItems.value == null -> openCategoryFilters(
 moving,
 filterScope,
 catRows,
 filterRows,
 filterBusy,
 navState,
 filterScopeState,
 categoryState,
 menuTitle,
 menuKind,
 menuFocus,
 libraryActions,
 menuItems,
 )
 menuItems.value != null -> {
 // If menuFocus is outside the list, getOrNull yields null and the press does nothing.
 menuItems.value?.getOrNull(menuFocus.value)?.let { item ->
 applyVodMenu(
 filterScope,
 onManage,
 moveTargets,
 catRows,
 libraryActions,
 coroutineScope,
 vods,
 hub,
 isSeries,
 filterBusy,
 menuKind,
 filterScopeState,
 categoryState,
 menuItems,
 navState,
 moveNavState,
 filtersFocused,
 moveFocus,
 moveTargetsState,
 moveRows,
 moveCategoryId,
 moveScope,
 latestFilterScope,
 filterActions,
 vm,
 context,
 restoring,
 sortMode,
 sortChanged,
 menuIndex,
 onSelect,
 menuTitle,
 menuFocus,
 item,
 )
 }
 }
 navState.value.pane == NavPane.Find -> onHub(Hub.Search)
 VodBrowse.miniOpensFullscreen(navState.value.pane) -> openLiveFullscreen(channel, onFullscreen)
 else -> openFocused(vods, navState, isSeries, catRows, onSelect)
 }
}

private fun applyVodMenu(
 filterScope: VodCategoryFilters.Scope?,
 onManage: (String) -> Unit,
 moveTargets: List<Any>,
 catRows: List<CatRow>,
 libraryActions: CategoryLibraryActions,
 coroutineScope: CoroutineScope,
 vods: List<VodItem>,
 hub: Hub,
 isSeries: Boolean,
 filterBusy: MutableState<Boolean>,
 menuKind: MutableState<String>,
 filterScopeState: MutableState<VodCategoryFilters.Scope?>,
 categoryState: MutableState<Category?>,
 menuItems: MutableState<List<TvMenuItem>?>,
 navState: MutableState<NavState>,
 moveNavState: MutableState<NavState>,
 filtersFocused: MutableState<Boolean>,
 moveFocus: MutableState<Boolean>,
 moveTargetsState: MutableState<List<Any>>,
 moveRows: MutableState<List<String>>,
 moveCategoryId: MutableState<String?>,
 moveScope: MutableState<VodCategoryFilters.Scope?>,
 latestFilterScope: State<VodCategoryFilters.Scope?>,
 filterActions: VodFilterActions,
 vm: VodViewModel,
 context: Context,
 restoring: MutableState<Boolean>,
 sortMode: MutableState<VodSort.Mode>,
 sortChanged: MutableState<Boolean>,
 menuIndex: MutableState<Int>,
 onSelect: (String) -> Unit,
 menuTitle: MutableState<String>,
 menuFocus: MutableState<Int>,
 item: TvMenuItem,
) {
 // Ignore menu actions while a filter change is running.
 if (isFilterBusy(filterBusy)) return
 if (menuKind.value == "category") {
 // Category-list menu: act only while the scope it was opened for is still the current one.
 val scope = readFilterScope(filterScopeState)
 val target = readCategory(categoryState)
 // The menu closes first, so it also closes when the scope check below rejects the action.
 menuItems.value = null
 // Acts only if the scope has not changed since the menu opened and is not null.
 if (!VodCategoryFilters.same(scope, filterScope) || scope == null) return@applyVodMenu
 if (item.id == "manage") {
 onManage(scope.playlist)
 return@applyVodMenu
 }
 if (item.id == "move" && target != null) {
 // Snapshots the current position, focus flag and targets into the move state before focus jumps
 // to the category pane.
 writeMoveNav(moveNavState, readNav(navState))
 writeMoveFocus(moveFocus, readFiltersFocused(filtersFocused))
 writeMoveTargets(moveTargetsState, moveTargets)
 writeMoveRows(
 moveRows,
 catRows.map { it.id }.filter(VodCategoryFilters::actual),
 )
 writeMoveCategoryId(moveCategoryId, target.id)
 writeMoveScope(moveScope, scope)
 setFiltersFocused(filtersFocused, false)
 val old = readNav(navState)
 // Focus the row of the category being moved.
 writeNav(
 navState,
 old.copy(
 NavPane.Categories,
 old.component2(),
 catRows.indexOfFirst { it.id == target.id }.coerceAtLeast(0),
 ),
 )
 return@applyVodMenu
 }
 if (libraryActions.apply(item.id)) {
 return@applyVodMenu
 }
 // Set before the launch so further presses are ignored until the finally block clears the flag,
 // whatever the outcome.
 setFilterBusy(filterBusy, true)
 coroutineScope.launch {
 val changed = try {
 when {
 // Checked again inside the coroutine because the scope may have changed before it ran.
 !VodCategoryFilters.same(
 scope,
 latestFilterScope.value,
 ) -> false
 // These four ids are stored as the scope's "mode" preference and need no target category.
 item.id in listOf("az", "playlist", "used", "manual") ->
 filterActions.preference(
 scope,
 "mode",
 item.id,
 )
 target == null -> false
 else -> filterActions.apply(
 scope,
 target,
 item.id,
 )
 }
 } catch (error: CancellationException) {
 // Cancellation is rethrown so the coroutine stops instead of reporting a failed update.
 throw error
 } catch (error: Exception) {
 // Any other error counts as no change and leads to the failure toast.
 false
 } finally {
 setFilterBusy(filterBusy, false)
 }
 // A hidden or locked category leaves the list, so move focus back to the category pane.
 if (changed &&
 item.id in listOf("hide", "lock") &&
 VodCategoryFilters.same(scope, latestFilterScope.value)
 ) {
 setFiltersFocused(filtersFocused, false)
 setRestoring(restoring, false)
 val nav = readNav(navState)
 // Resets the third and fifth components to 0 and keeps the second and fourth.
 writeNav(navState, nav.copy(NavPane.Categories, nav.component2(), 0, nav.component4(), 0))
 vm.selectCategory(null)
 }
 Toast.makeText(
 context,
 if (changed) "Filters updated" else "Could not update filters",
 Toast.LENGTH_SHORT,
 ).show()
 }
 return@applyVodMenu
 }
 // Menus other than the category menu.
 if (libraryActions.apply(item.id)) {
 // On menus other than the category menu, a handled library action only closes the menu.
 menuItems.value = null
 return@applyVodMenu
 }
 // Null when itemIndex is outside vods; the trailer and favourite paths then do nothing for the
 // item.
 val selected = vods.getOrNull(readNav(navState).itemIndex)
 if (menuKind.value == "sort") {
 val mode = VodSort.Mode.fromId(item.id)
 // Picking the current mode again sets sortChanged to false, but menuIndex still goes up by one.
 sortChanged.value = mode != sortMode.value
 menuIndex.value += 1
 sortMode.value = mode
 menuItems.value = null
 // Only the fifth component changes, to VodBrowse.sortLandIndex().
 navState.value = navState.value.let {
 it.copy(it.component1(), it.component2(), it.component3(), it.component4(), VodBrowse.sortLandIndex())
 }
 } else {
 val kind = if (hub == Hub.Series) MediaKind.SERIES else MediaKind.MOVIE
 val favourite = FavouriteMenu.wanted(item.id)
 if (selected != null && favourite != null) {
 menuItems.value = null
 coroutineScope.launch {
 // runCatching turns any failure of setFav into null, which shows the failure toast.
 val state = runCatching {
 vm.setFav(selected.id, kind, favourite)
 }.getOrNull()
 Toast.makeText(
 context,
 if (state == null) "Could not update favourites"
 else FavouriteMenu.confirmation(kind, state),
 Toast.LENGTH_SHORT,
 ).show()
 }
 return
 }
 when (item.id) {
 "trailer" -> {
 menuItems.value = null
 // The menu closes even when no item is selected and so no trailer opens.
 selected?.let {
 YoutubeTrailer.open(
 context,
 it.youtubeTrailer,
 it.name,
 if (isSeries) "series" else "movie",
 )
 }
 }
 "play" -> {
 menuItems.value = null
 openFocused(vods, navState, isSeries, catRows, onSelect)
 }
 "sort" -> {
 // Instead of closing, the menu is refilled with the sort modes, focus goes back to the first
 // entry, and menuKind "sort" sends the next pick to the sort branch.
 menuTitle.value = "Sort"
 menuKind.value = "sort"
 menuFocus.value = 0
 menuItems.value = VodSort.modes(isSeries).map {
 TvMenuItem(it.id, it.label)
 }
 }
 }
 }
}

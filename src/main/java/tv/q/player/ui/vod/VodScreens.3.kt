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


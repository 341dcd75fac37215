/*
 * Builds the VOD grid page's filter rail by passing row data, the current selection and two
 * remembered callbacks to VodFilterRail. One callback is a GridPageCategoryMenuOpener, which
 * receives the shared menu state holders. The other is a selection lambda that updates the shared
 * nav state and then asks the view model to switch category. Selection does nothing while filter
 * work is busy, rows are moving or a menu is open.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import tv.q.player.data.model.Category
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

/**
 * Filter rail content of the VOD grid page: wires the category menu opener and the
 * category selection callback into [VodFilterRail].
 */
internal class GridPageFilterRailContent(
    private val catRows: List<CatRow>,
    private val filtersActive: Boolean,
    private val moving: Boolean,
    private val filterScope: VodCategoryFilters.Scope,
    private val nav: MutableState<NavState>,
    private val scopedCats: List<Category>,
    private val categoryActions: CategoryLibraryActions,
    private val vm: VodViewModel,
    private val selected: State<String?>,
    private val filterBusy: MutableState<Boolean>,
    private val menuScope: MutableState<VodCategoryFilters.Scope>,
    private val menuCategory: MutableState<Category?>,
    private val menuTitle: MutableState<String>,
    private val menuMode: MutableState<String?>,
    private val menuIndex: MutableState<Int>,
    private val menu: MutableState<List<TvMenuItem>?>,
    private val filtersFocused: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
// The opener is rebuilt only when one of these keys changes. The state holders are passed as
// objects, not as snapshots of their values.
val onOpenMenu = remember(moving, filterScope, catRows, nav, scopedCats, categoryActions) {
            GridPageCategoryMenuOpener(moving, filterScope, catRows, scopedCats, filterBusy, nav, menuScope, menuCategory, menuTitle, menuMode, menuIndex, categoryActions, menu)
        }
        // Commits a category change only while no filter work, move or menu is in progress.
val onSelect = remember(moving, nav, catRows, vm) {
            { catId: String -> onCategorySelected(moving, catRows, vm, filterBusy, menu, filtersFocused, nav, catId) }
        }
        VodFilterRail(
            rows = catRows,
            selectedId = selected.value ?: "ALL",
            nav = nav.value,
            hasActive = filtersActive,
            moving = moving,
            onOpenMenu = onOpenMenu,
            onSelect = onSelect,
        )
    }

    private fun onCategorySelected(moving: Boolean,
        catRows: List<CatRow>,
        vm: VodViewModel,
        filterBusy: MutableState<Boolean>,
        menu: MutableState<List<TvMenuItem>?>,
        filtersFocused: MutableState<Boolean>,
        nav: MutableState<NavState>,
        catId: String) {
        if (!filterBusy.value && !moving && menu.value == null) {
            filtersFocused.value = false
            val cur = nav.value
            // If catId is not found, indexOfFirst returns -1, and coerceAtLeast(0) turns that into
            // row 0.
            val rowIdx = catRows.indexOfFirst { it.id == catId }
            // Moves focus to the Categories pane on the chosen row and resets the grid position to
            // its first item.
            nav.value = cur.copy(pane = NavPane.Categories, cat = rowIdx.coerceAtLeast(0), grid = 0)
            // "ALL" is sent as null; every other id is passed unchanged.
            vm.selectCategory(if (catId == "ALL") null else catId)
        }
    }
}

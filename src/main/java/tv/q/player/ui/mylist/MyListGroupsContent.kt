/*
 * Builds row 1 of the My List page as a toolbar above a rail, with each rail slot drawn by
 * MyListGroupChipContent. While a held move session belongs to row 1, the toolbar hint shows move
 * instructions. Toolbar and rail both report their size through myListPageRegionModifier into
 * regionSizes. Both also send selections to myListPageSelect as row 1, so a toolbar action and a
 * chip share one index space in that handler.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.HashSet

import kotlin.collections.listOf

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.player.RecordingFile
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.MyListGroupsContent(
    scopeReady: Boolean,
    modalOpen: Boolean,
    fingerScroll: Boolean,
    navState: MutableState<NavState>,
    layout: NavLayout,
    selectedId: MutableState<String?>,
    rowIds: List<List<String>>,
    visibleRows: List<Int>,
    onHub: (Hub) -> Unit,
    picker: MutableState<String?>,
    onOpenFavouriteGuide: () -> Unit,
    tv: List<Channel>,
    activeId: String?,
    onPlay: (PlayArgs) -> Unit,
    groups: List<Category>,
    availableIds: HashSet<String>,
    onOpenCategory: (Category) -> Unit,
    onOpenFavouriteVod: (MediaKind) -> Unit,
    movies: List<VodItem>,
    onOpenVod: (String) -> Unit,
    series: List<VodItem>,
    onOpenSeries: (String) -> Unit,
    savedFiles: State<List<RecordingFile>>,
    target: MutableState<MyListTarget?>,
    moving: MutableState<MyListMoveSession?>,
    capturingMove: MutableState<Boolean>,
    regionSizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    held: MyListMoveSession?,
) {
    // When held is null, held?.row is null, which never equals 1. A session on another row also
    // falls to the default hint, so only the row being moved shows move help.
    val movePrompt = when {
        held?.row == 1 -> "MOVING · Left/Right to move · OK to place · Back to cancel"
        else -> "Whole categories · Open a group for its programme guide"
    }
    // The toolbar's onSelect passes its own index as the item index for row 1, the same path the
    // rail chips use.
    MyListToolbar(
        title = "TV groups",
        hint = movePrompt,
        actions = listOf("Add group", "Manage"),
        nav = navState.value,
        rowIndex = 1,
        modifier = myListPageRegionModifier(regionSizes, 1, moving = false),
        onSelect = { myListPageSelect(scopeReady, modalOpen, fingerScroll, visibleRows, onHub, onOpenFavouriteGuide, tv, groups, onOpenFavouriteVod, movies, series, moving, capturingMove, navState, layout, rowIds, selectedId, picker, activeId, onPlay, availableIds, onOpenCategory, onOpenVod, onOpenSeries, savedFiles, 1, it) },
    )
    // The rail's ids come from rowIds[1]. Picked is set only while the held session is on row 1,
    // and stays null otherwise. The rail registers with moving = true and the toolbar with moving
    // = false, so they get separate entries under row 1 in regionSizes.
    MyListRail(
        nav = navState.value,
        rowIndex = 1,
        ids = rowIds[1],
        modifier = myListPageRegionModifier(regionSizes, 1, moving = true),
        picked = held?.takeIf { it.row == 1 }?.draft?.pickedId,
        content = { i -> MyListGroupChipContent(i, groups, scopeReady, modalOpen, fingerScroll, navState, layout, selectedId, rowIds, visibleRows, onHub, picker, onOpenFavouriteGuide, tv, activeId, onPlay, availableIds, onOpenCategory, onOpenFavouriteVod, movies, onOpenVod, series, onOpenSeries, savedFiles, target, moving, capturingMove) },
    )
}

/*
 * Draws the favourite-series rail of the My List page. It locates logical row 3 among the visible
 * rows, then gives MyListVodRail the series list, that row's ids, the navigation state and two
 * region modifiers. Choosing an item calls myListPageSelect with the row position and item index.
 * The rest of the page's state and callbacks go along as well, including the mutable navigation,
 * selection, picker and move-session holders, so one shared handler serves every rail.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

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
 * The Favourite series rail of the My List page. The picked id is only shown while the held move
 * session belongs to the series row.
 */
internal class MyListSeriesRail(
    private val visibleRows: List<Int>,
    private val series: List<VodItem>,
    private val rowIds: List<List<String?>>,
    private val held: MyListMoveSession?,
    private val scopeReady: Boolean,
    private val modalOpen: Boolean,
    private val fingerScroll: Boolean,
    private val nav: MutableState<NavState>,
    private val layout: NavLayout,
    private val selectedId: MutableState<String?>,
    private val onHub: (Hub) -> Unit,
    private val picker: MutableState<String?>,
    private val onOpenFavouriteGuide: () -> Unit,
    private val tv: List<Channel>,
    private val activeId: String?,
    private val onPlay: (PlayArgs) -> Unit,
    private val groups: List<Category>,
    private val availableIds: HashSet<String>,
    private val onOpenCategory: (Category) -> Unit,
    private val onOpenFavouriteVod: (MediaKind) -> Unit,
    private val movies: List<VodItem>,
    private val onOpenVod: (String) -> Unit,
    private val onOpenSeries: (String) -> Unit,
    private val savedFiles: State<List<RecordingFile>>,
    private val regionSizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    private val moving: MutableState<MyListMoveSession?>,
    private val capturingMove: MutableState<Boolean>,
) {

    /**
     * Reads nav.value while composing, so any write to nav recomposes the rail with fresh
     * navigation state.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Logical row 3 is the series row. Its index in visibleRows is the rail's position, e.g.
        // visibleRows [0, 3] gives row 1, and visibleRows [0, 2, 3] gives row 2.
        val row = visibleRows.indexOf(3)
        val items = series
        val navState = nav.value
        // rowIds is ordered like visibleRows, so indexing by position picks this rail's focus ids.
        val rowIdList = rowIds[row]
        // Both calls use the same row and differ only in the Boolean, matching the Pair<Int,
        // Boolean> keys of regionSizes.
        val modifier = myListPageRegionModifier(regionSizes, row, false)
        val modifierAlt = myListPageRegionModifier(regionSizes, row, true)
        // The check uses logical id 3, not the position. A held session on row 2, or no held
        // session, leaves pickedId null, so no series item shows as picked.
        val pickedId = held?.takeIf { it.row == 3 }?.draft?.pickedId
        // Passes false where the movies rail passes true. The lambda sends this row and the chosen
        // idx to myListPageSelect together with both the movie and series lists.
        MyListVodRail(
            "Favourite series",
            items,
            row,
            false,
            navState,
            rowIdList,
            modifier,
            modifierAlt,
            pickedId
        ) { idx ->
            myListPageSelect(
                scopeReady,
                modalOpen,
                fingerScroll,
                visibleRows,
                onHub,
                onOpenFavouriteGuide,
                tv,
                groups,
                onOpenFavouriteVod,
                movies,
                series,
                moving,
                capturingMove,
                nav,
                layout,
                rowIds,
                selectedId,
                picker,
                activeId,
                onPlay,
                availableIds,
                onOpenCategory,
                onOpenVod,
                onOpenSeries,
                savedFiles,
                row,
                idx,
            )
        }
    }
}

/*
 * Draws the favourite-movies rail of the My List page. It finds the rail's position among the
 * visible rows and passes MyListVodRail the movie list, that row's ids, the current navigation
 * state and the region modifiers. Each item chosen in the rail goes back to myListPageSelect with
 * the row and index. All other page state and callbacks travel along unchanged, including the
 * MutableState holders for navigation, selection, picker and move session. The shared select logic
 * can therefore update them from any row.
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
 * The Favourite movies rail of the My List page. The picked id is only shown while the held move
 * session belongs to the movies row.
 */
internal class MyListMoviesRail(
    private val visibleRows: List<Int>,
    private val movies: List<VodItem>,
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
    private val onOpenVod: (String) -> Unit,
    private val series: List<VodItem>,
    private val onOpenSeries: (String) -> Unit,
    private val savedFiles: State<List<RecordingFile>>,
    private val regionSizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    private val moving: MutableState<MyListMoveSession?>,
    private val capturingMove: MutableState<Boolean>,
) {

    /**
     * Reading nav.value here during composition means a change to the navigation state recomposes
     * this rail.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Logical row 2 is the movies row, and its index in visibleRows is the position used for
        // everything below. For example, visibleRows [0, 2, 3] gives row 1.
        val row = visibleRows.indexOf(2)
        val items = movies
        val navState = nav.value
        // The per-row id lists follow the order of visibleRows, so the position, not the logical
        // id, selects this rail's list.
        val rowIdList = rowIds[row]
        // Builds two modifiers for the same row, one for each Boolean half of the Pair<Int,
        // Boolean> keys that regionSizes is indexed by.
        val modifier = myListPageRegionModifier(regionSizes, row, false)
        val modifierAlt = myListPageRegionModifier(regionSizes, row, true)
        // Only a held session whose row equals the logical id 2 yields a picked id. With held null
        // or held.row 3, pickedId is null and no movie shows as picked.
        val pickedId = held?.takeIf { it.row == 2 }?.draft?.pickedId
        // The movies rail passes true here where the series rail passes false. Each chosen index
        // idx is forwarded with this rail's row, so myListPageSelect can tell which rail and item
        // were chosen.
        MyListVodRail(
            "Favourite movies",
            items,
            row,
            true,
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

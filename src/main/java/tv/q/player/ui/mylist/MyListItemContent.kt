/*
 * Renders one tile of the first row of the My List content pane, chosen by its position in that
 * row. The class is built with the page's state holders, lists and callbacks, then called with an
 * item index. Position 3 draws the guide tile and positions from 4 draw live channel tiles, each
 * wired to the shared page selection handler with row 0. Channel tiles also read current and next
 * programme data from the shared programme map and get a per-channel menu handler.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.player.RecordingFile
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import java.util.HashSet

/**
 * The MutableState fields are passed straight into the select and menu handlers, so any writes
 * those handlers make land in state the rest of the page also reads.
 */
internal class MyListItemContent(
    private val scopeReady: Boolean,
    private val modalOpen: Boolean,
    private val fingerScroll: Boolean,
    private val navState: MutableState<NavState>,
    private val layout: NavLayout,
    private val selectedIdState: MutableState<String?>,
    private val rowIds: List<List<String>>,
    private val visibleRows: List<Int>,
    private val onHub: (Hub) -> Unit,
    private val pickerState: MutableState<String?>,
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
    private val series: List<VodItem>,
    private val onOpenSeries: (String) -> Unit,
    private val savedFilesState: State<List<RecordingFile>>,
    private val movingState: MutableState<MyListMoveSession?>,
    private val capturingMoveState: MutableState<Boolean>,
    private val targetState: MutableState<MyListTarget?>,
    private val programmesState: MutableState<Map<String, NowNext>>,
) {
    /**
     * Reading navState.value during composition makes the tile recompose whenever navigation
     * moves.
     */
    @Composable
    operator fun invoke(index: Int) {
        val nav = navState.value
        // A tile is selected only when focus is in the content pane, on row 0, at this same index;
        // itemIndex 5 on row 0 highlights the tile for tv[1].
        val selected = nav.pane == NavPane.Content && nav.rowIndex == 0 && nav.itemIndex == index
        // Index 3 is the guide tile; live channels follow from index 4.
        if (index == 3) {
            // remember rebuilds the lambda only when a listed key changes, so recompositions that
            // leave these values alone reuse the same callback.
            val onSelect = remember(
                scopeReady, modalOpen, fingerScroll, navState, layout, selectedIdState, rowIds, visibleRows,
                onHub, pickerState, onOpenFavouriteGuide, tv, activeId, onPlay, groups, availableIds,
                onOpenCategory, onOpenFavouriteVod, movies, onOpenVod, series, onOpenSeries, savedFilesState, index,
            ) {
                {
                    // Row 0 and this index tell the shared handler which position in the first row
                    // was chosen.
                    myListPageSelect(scopeReady, modalOpen, fingerScroll, visibleRows, onHub, onOpenFavouriteGuide, tv, groups, onOpenFavouriteVod, movies, series, movingState, capturingMoveState, navState, layout, rowIds, selectedIdState, pickerState, activeId, onPlay, availableIds, onOpenCategory, onOpenVod, onOpenSeries, savedFilesState, 0, index)
                }
            }
            MyListGuideTile(
                selected = selected,
                onSelect = onSelect,
            )
        } else {
            // Subtracting the guide offset maps index 4 to tv[0] and index 5 to tv[1]. Indices 0
            // to 2 give a negative position and indices past the end give none; getOrNull returns
            // null in both cases, so nothing is drawn.
            tv.getOrNull(index - 4)?.let { channel ->
                val now = programmesState.value[channel.id] ?: NowNext(null, null)
                val onSelect = remember(
                    scopeReady, modalOpen, fingerScroll, navState, layout, selectedIdState, rowIds, visibleRows,
                    onHub, pickerState, onOpenFavouriteGuide, tv, activeId, onPlay, groups, availableIds,
                    onOpenCategory, onOpenFavouriteVod, movies, onOpenVod, series, onOpenSeries, savedFilesState, index,
                ) {
                    {
                        myListPageSelect(scopeReady, modalOpen, fingerScroll, visibleRows, onHub, onOpenFavouriteGuide, tv, groups, onOpenFavouriteVod, movies, series, movingState, capturingMoveState, navState, layout, rowIds, selectedIdState, pickerState, activeId, onPlay, availableIds, onOpenCategory, onOpenVod, onOpenSeries, savedFilesState, 0, index)
                    }
                }
                // Keying on the channel means a tile reused for a different channel gets a menu
                // handler bound to the new one.
                val onMenu = remember(scopeReady, activeId, targetState, channel) {
                    {
                        myListPageChannelMenu(scopeReady, activeId, movingState, capturingMoveState, targetState, channel)
                    }
                }
                // detail is null when there is no next programme, so the "Next" line appears only
                // when one is known.
                MyListTile(
                    title = channel.name,
                    badge = "LIVE TV",
                    status = MyListContent.tvSubtitle(now),
                    selected = selected,
                    width = 104.dp,
                    logo = channel.logo,
                    detail = now.next?.title?.let { "Next · $it" },
                    onSelect = onSelect,
                    onMenu = onMenu,
                )
            }
        }
    }
}

/*
 * Renders the saved-recordings section of the My List screen as one lazy-list item: a heading
 * whose subtitle depends on whether any recordings exist, then a horizontal rail of recording
 * tiles. The class captures list state and callbacks when it is built and is invoked as a
 * LazyItemScope lambda. Focus for each tile is read from the shared nav state, and a tile click
 * hands everything to select along with the rail's visual row and the tile's index.
 */
/**
 * Rendering reads only visibleRows, rowIds, regionSizes, savedFiles and nav; every other
 * constructor value is just forwarded to select when a tile is clicked.
 */
private class MyListSavedRecordingsContent(
    private val visibleRows: List<Int>,
    private val rowIds: List<List<String>>,
    private val regionSizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    private val savedFiles: State<List<RecordingFile>>,
    private val nav: MutableState<NavState>,
    private val scopeReady: Boolean,
    private val modalOpen: Boolean,
    private val fingerScroll: Boolean,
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
    private val series: List<VodItem>,
    private val onOpenSeries: (String) -> Unit,
    private val moving: MutableState<MyListMoveSession?>,
    private val capturingMove: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit = with(scope) {
        // Logical row 4 holds the saved recordings
        val visualIdx = visibleRows.indexOf(4)
        // Heading and rail share the same visual index in regionModifier and differ only in wrap,
        // false for the heading and true for the rail.
        val savedRowModifier = regionModifier(regionSizes, visualIdx, wrap = false)
        Column(
            modifier = savedRowModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The subtitle switches on savedFiles being empty, so an empty list shows "None saved
            // yet" under the heading as well as in the rail.
            MyListHeading(
                "Saved recordings",
                if (savedFiles.value.isEmpty()) "None saved yet" else "Select to play · Up returns to series"
            )
        }
        MyListRail(
            nav = nav.value,
            row = visualIdx,
            itemIds = rowIds[visualIdx],
            modifier = regionModifier(regionSizes, visualIdx, wrap = true),
            startIndex = 0
        ) { idx: Int ->
            val saved = savedFiles.value.getOrNull(idx)
            // Focus compares against the visual row, not logical row 4: with visibleRows [0, 4],
            // visualIdx is 1, so only nav rowIndex 1 in the Content pane highlights these tiles.
            val focused = nav.value.pane == NavPane.Content && nav.value.rowIndex == visualIdx && nav.value.itemIndex == idx
            // The rail's item count comes from rowIds, so any idx with no matching recording gets
            // a placeholder chip whose click does nothing.
            if (saved == null) {
                MyListChip("None saved yet", focused, onClick = {})
            } else {
                // A blank programme title falls back to the recording title, and a blank channel
                // name below falls back to "Saved".
                val subject = saved.programmeTitle.ifBlank { saved.title }
                // hasPoster is derived from whether this remembered poster lookup returned a
                // value.
                val poster = rememberRecordingPoster(saved.id, saved.path, saved.sizeBytes)
                // On click, select gets the visual row and the tile index so the shared selection
                // logic can resolve which recording was chosen.
                MyListTile(
                    subject = subject,
                    category = "RECORDING",
                    source = saved.channelName.ifBlank { "Saved" },
                    focused = focused,
                    tileWidth = 104.dp,
                    posterUrl = poster,
                    hasPoster = poster != null,
                    onClick = {
                        select(
                            scopeReady, modalOpen, fingerScroll, visibleRows, onHub, onOpenFavouriteGuide, tv, groups,
                            onOpenFavouriteVod, movies, series, moving, capturingMove, nav, layout, rowIds, selectedId,
                            picker, activeId, onPlay, availableIds, onOpenCategory, onOpenVod, onOpenSeries, savedFiles,
                            visualIdx, idx
                        )
                    }
                )
            }
        }
    }
}

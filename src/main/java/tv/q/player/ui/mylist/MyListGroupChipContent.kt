/*
 * Draws one chip in row 1 of the My List page, the TV groups rail, by mapping rail position i to
 * an entry in groups. Taps go to myListPageSelect and long presses go to myListPageHold, both with
 * row 1 and the same raw index. Selection and move behaviour therefore stay in those shared page
 * handlers.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.HashSet

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.player.RecordingFile
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

/**
 * Most parameters are not read here. They are passed on unchanged so the shared handlers receive
 * the full page state.
 */
@Composable
internal fun MyListGroupChipContent(
    i: Int,
    groups: List<Category>,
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
) {
    // Rail indices are offset by two from the group list.
    val entry = groups.getOrNull(i - 2)
    // Because getOrNull is used, i = 0, i = 1 and any i above groups.size + 1 give null and draw
    // no chip instead of throwing. For example, with three groups, i = 2, 3 and 4 show groups 0, 1
    // and 2.
    if (entry != null) {
        // The chip is highlighted only while focus is in the Content pane on row 1 and itemIndex
        // equals i. Highlighting compares the raw rail index, not the group index.
        MyListChip(
            label = entry.name,
            selected = navState.value.pane == NavPane.Content && navState.value.rowIndex == 1 && navState.value.itemIndex == i,
            onSelect = { myListPageSelect(scopeReady, modalOpen, fingerScroll, visibleRows, onHub, onOpenFavouriteGuide, tv, groups, onOpenFavouriteVod, movies, series, moving, capturingMove, navState, layout, rowIds, selectedId, picker, activeId, onPlay, availableIds, onOpenCategory, onOpenVod, onOpenSeries, savedFiles, 1, i) },
            onLongPress = { myListPageHold(scopeReady, visibleRows, tv, groups, movies, series, navState, moving, capturingMove, activeId, target, picker, 1, i) },
        )
    }
}

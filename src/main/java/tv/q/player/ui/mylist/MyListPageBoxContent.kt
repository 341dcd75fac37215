/*
 * Draws the My Q page: a backdrop, a header with the focused programme's details, catalogue counts
 * and a status hint, the hub row, touch controls for moving an item, and a vertical list of
 * content rows. The class takes every list, state holder and callback from its caller and is
 * itself a composable BoxScope lambda, so calling it renders the page inside a box. Move state
 * travels through shared MutableState holders. moving, capturingMove and busy pick the status text
 * and decide whether hubs open, and shift writes a new draft, nav focus and selection back into
 * them. Saving and cancelling a move go through dropMove and cancelMove.
 */
package tv.q.player.ui.mylist

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.RecordingFile
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.components.HubChip
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QBackdrop
import tv.q.player.ui.theme.QTokens

/**
 * All inputs are fixed when the object is built. The MutableState fields are shared with the
 * caller, so writes made here (moving, nav, selectedId) are seen outside and trigger
 * recomposition. The State fields are read for their latest value at the moment of use.
 */
internal class MyListPageBoxContent(
    private val onHub: (Hub) -> Unit,
    private val fingerScroll: Boolean,
    private val vertical: LazyListState,
    private val held: MyListMoveSession?,
    private val tv: List<Channel>,
    private val nav: MutableState<NavState>,
    private val scopeReady: Boolean,
    private val modalOpen: Boolean,
    private val layout: NavLayout,
    private val selectedId: MutableState<String?>,
    private val rowIds: List<List<String>>,
    private val visibleRows: List<Int>,
    private val picker: MutableState<String?>,
    private val onOpenFavouriteGuide: () -> Unit,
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
    private val savedFiles: State<List<RecordingFile>>,
    private val tvHorizontal: LazyListState,
    private val programmes: MutableState<Map<String, NowNext>>,
    private val target: MutableState<MyListTarget>,
    private val arrangingGroups: MutableState<Boolean>,
    private val focusedHeader: MyListProgrammePolicy.Header?,
    private val tokens: QTokens,
    private val fullTv: List<Channel>,
    private val fullMovies: List<VodItem>,
    private val fullSeries: List<VodItem>,
    private val moving: MutableState<MyListMoveSession?>,
    private val capturingMove: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val latestEnvironment: State<List<Any>>,
    private val work: CoroutineScope,
    private val repo: QRepository,
    private val latestBaseRows: State<List<List<String>>>,
    private val settings: SettingsStore,
    private val latestDisplayedRows: State<List<List<String>>>,
    private val context: Context,
    private val reconciled: MutableState<MyListProjection>,
    private val regionSizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
) : @Composable (BoxScope.() -> Unit) {
    // Lays out the page top to bottom. The fixed header row comes first, then the hub row, then
    // the optional move chips, and the scrolling list takes whatever height is left.
    @Composable
    override fun invoke(tvNavFrame: BoxScope) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A Box draws its children in order, so the backdrop is drawn first and sits beneath
            // everything else.
            QBackdrop()
            Column(Modifier.fillMaxSize()) {
                // The header row has the fixed mini preview height, so the hub row and list start
                // at the same place whether or not a programme header is shown.
                Row(
                    Modifier.fillMaxWidth().height(MiniPreviewHeight),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Leaves an empty area the size of the mini preview at the left, so the header
                    // text begins to the right of it.
                    Spacer(Modifier.width(MiniPreviewWidth).fillMaxHeight())
                    // weight(1f) gives this column the width between the spacer and the right-hand
                    // column. Long titles then end in an ellipsis instead of pushing the counts
                    // off screen.
                    Column(Modifier.weight(1f).padding(top = 8.dp, end = 16.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            QMark(Modifier.size(32.dp))
                            Text(
                                "My Q",
                                color = tokens.text,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = Outfit,
                                lineHeight = 32.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(start = 16.dp),
                            )
                        }
                        // The four programme lines appear only when a header is focused; otherwise
                        // the title row stands alone.
                        if (focusedHeader != null) {
                            Text(
                                focusedHeader.channel,
                                color = tokens.ice,
                                fontSize = 12.sp,
                                fontFamily = Outfit,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                focusedHeader.title,
                                color = tokens.text,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = Outfit,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Descriptions are cut to three lines, and a fixed 16sp line height
                            // keeps the header inside its fixed row height.
                            Text(
                                focusedHeader.description,
                                color = tokens.muted,
                                fontSize = 12.sp,
                                fontFamily = Outfit,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 16.sp,
                            )
                            // A missing next programme still gets a line. For example, next "News"
                            // shows "Next · News", and null shows "Next programme unavailable".
                            Text(
                                focusedHeader.next?.let { "Next · $it" } ?: "Next programme unavailable",
                                color = tokens.muted,
                                fontSize = 11.sp,
                                fontFamily = Outfit,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    Column(
                        Modifier.padding(top = 8.dp, end = 16.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        // Counts come from the full lists, not the shown rows. For example, 40
                        // movies and 12 series show "52 films & shows".
                        Text(
                            "${fullTv.size} channels  ·  ${fullMovies.size + fullSeries.size} films & shows",
                            color = tokens.muted,
                            fontSize = 12.sp,
                            fontFamily = Outfit,
                        )
                        // The branches are checked in order, so an active move takes priority. If
                        // moving is set while busy is also true, the hint still reads "MOVING".
                        Text(
                            when {
                                moving.value != null -> "MOVING · Left/Right to move"
                                capturingMove.value -> "Preparing Move…"
                                busy.value -> "Saving…"
                                else -> "Hold Select to edit  ·  Back to top / Home"
                            },
                            color = tokens.ice,
                            fontSize = 11.sp,
                            fontFamily = Outfit,
                        )
                        // While a move is being committed, this extra line appears under the
                        // MOVING hint, because the hint alone does not change during the save.
                        if (moving.value?.committing == true) {
                            Text(
                                "Saving order…",
                                color = tokens.muted,
                                fontSize = 11.sp,
                                fontFamily = Outfit,
                            )
                        }
                    }
                }

                // Hub changes are ignored while a move is being prepared or is under way.
                fun openHub(hub: Hub) {
                    if (moving.value != null || capturingMove.value) return
                    onHub(hub)
                }
                // The hub row gets the guarded openHub, not onHub, so hub taps cannot leave the
                // page in the middle of a move.
                DeskHubRow(Hub.MyList, nav.value, ::openHub)
                // Touch users get on-screen move controls only while a move session exists. Remote
                // users move with Left/Right, as the hint says.
                if (fingerScroll && moving.value != null) {
                    // The chips scroll sideways so all four stay reachable on narrow screens.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // -1 and 1 are the step directions passed to shift: one place left or one
                        // place right.
                        HubChip("Move left", selected = false, onClick = { shift(-1) })
                        HubChip("Move right", selected = false, onClick = { shift(1) })
                        // Save hands the move to dropMove together with the coroutine scope,
                        // repository, settings, context and the state holders it reads and
                        // updates.
                        HubChip(
                            "Save move",
                            selected = false,
                            onClick = {
                                dropMove(
                                    work,
                                    moving,
                                    latestEnvironment,
                                    repo,
                                    context,
                                    visibleRows,
                                    latestBaseRows,
                                    settings,
                                    reconciled,
                                    latestDisplayedRows,
                                    nav,
                                    selectedId,
                                )
                            },
                        )
                        // Cancel does nothing once the session is committing, so a save in
                        // progress cannot be abandoned halfway.
                        HubChip(
                            "Cancel move",
                            selected = false,
                            onClick = {
                                if (moving.value?.committing != true) {
                                    cancelMove(moving, latestEnvironment, nav, selectedId)
                                }
                            },
                        )
                    }
                }
                // When listsFollowFinger() returns false, drag gestures do not scroll the column,
                // and its position comes only from the shared vertical state.
                val fingerFollows = listsFollowFinger()
                // weight(1f) lets the list fill the height left under the header, hub row and
                // chips.
                LazyColumn(
                    Modifier.weight(1f)
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 10.dp),
                    state = vertical,
                    userScrollEnabled = fingerFollows,
                ) {
                    // The fixed keys let the LazyColumn keep each row's item state when the groups
                    // row is added or removed between TV and movies.
                    item(key = "tv") { TvRowContent(held, tv, fingerScroll) }
                    // The groups row is only listed while groups are being arranged.
                    if (arrangingGroups.value) {
                        item(key = "groups") { GroupsRowContent(held, fingerScroll) }
                    }
                    // Movies, series and recordings rows get visibleRows and rowIds so each row
                    // can work out its own position among the shown rows.
                    item(key = "movies") { MoviesRowContent(visibleRows, movies, rowIds) }
                    item(key = "series") { SeriesRowContent(visibleRows, series, rowIds) }
                    item(key = "saved-recordings") { SavedRecordingsRowContent(visibleRows, savedFiles) }
                }
            }
        }
    }

    /** Steps the picked item within its row draft and moves focus with it; ignored
     * while the move is being saved or once the environment has changed. */
    private fun shift(direction: Int) {
        // Without a live session there is nothing to move, so the call returns quietly.
        val session = moving.value ?: return
        // The environment check compares lists element by element. Any change to the latest
        // environment since the session began blocks further steps.
        if (session.committing || session.environment != latestEnvironment.value) return
        // move returns a new draft. The old one is left as it was and is replaced in the session
        // through copy below.
        val next = session.draft.move(direction)
        moving.value = session.copy(draft = next)
        // The nav row is the session row's position in visibleRows. For example, with visibleRows
        // [0, 2, 4] and session row 2, the row is 1. MyListMovePolicy.focus then places focus on
        // the picked id within the reordered ids.
        nav.value = nav.value.copy(
            pane = NavPane.Content,
            row = visibleRows.indexOf(session.row),
            focus = MyListMovePolicy.focus(
                session.row,
                next.orderedIds,
                next.pickedId,
            ),
        )
        // The selection follows the picked item, so the highlighted tile stays on the item being
        // moved.
        selectedId.value = next.pickedId
    }

}

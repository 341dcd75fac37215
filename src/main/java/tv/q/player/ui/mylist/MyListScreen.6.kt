/*
 * A competing version of the page's OK, Back and item-menu handling. MyListPage
 * handles OK, Back and its item menu with its own local functions; these three call select,
 * handleBack and pickupMove in the argument forms of another version of the page (rowSizes, tab,
 * railKey, arrangeMode, autosave...), which the helpers in MyListScreen.kt do not take, so this file
 * stays out of the build.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.MiniPreviewHeight
import tv.q.player.ui.browse.MiniPreviewWidth
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavStateSaver
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.browse.toPlay
import tv.q.player.data.library.LibraryScope
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.withTimeoutOrNull
import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.NavPoster
import tv.q.player.ui.nav.Dpad
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderLane
import tv.q.player.player.RecordingFile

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
                enabled, saving, scope, key, repository, store, context, "Removed from My Q",
                { repository.removeFromMyList(key, target) },
                { repository.restoreToMyList(target) }
            )
        }
    }
}


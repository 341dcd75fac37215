/*
 * Helpers for the My List screen that route focus, back presses, playback and hub switches through
 * shared Compose state holders passed in by the caller. Commands that leave the screen go through
 * ownsActions first, so MyListMovePolicy decides from the move session and the busy flag whether
 * they may run. moveNav clamps focus to the layout and keeps searchText in step with the focused
 * item id. handleBack resolves a back press in a fixed priority: cancel a busy job, then cancel a
 * move, then leave manage mode, and only then ask MyListBackPolicy.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.clamp

/**
 * Only whether a session exists and the busy flag reach the policy; the session's contents are
 * ignored here.
 */
private fun ownsActions(
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
): Boolean = MyListMovePolicy.ownsActions(moveSession.value != null, busy.value)

private fun guardedHub(
    onHub: (Hub) -> Unit,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    hub: Hub,
) {
    // If the policy refuses, the hub request is dropped silently rather than queued.
    if (ownsActions(moveSession, busy)) onHub(hub)
}

private fun <T> previewRow(
    session: MyListMoveSession?,
    optimistic: MutableState<MyListProjection?>,
    environment: List<Any?>,
    row: Int,
    rows: List<T>,
    id: (T) -> String,
): List<T> {
    // An optimistic projection counts only for its own row and while the policy accepts its
    // recorded environment against the current one for the readback scope.
    val projection = optimistic.value.takeIf {
        it != null && it.row == row && MyListMovePolicy.projectionValid(
            it.environment,
            environment,
            it.readback.scope,
        )
    }
    // A live move session on this row takes precedence over a projection; with both on row 1, the
    // draft order is shown.
    return if (session != null && session.row == row) {
        MyListMovePolicy.preview(rows, session.draft.orderedIds, id)
    } else if (projection != null) {
        MyListMovePolicy.preview(rows, projection.readback.ids, id)
    } else {
        rows
    }
}

private fun moveNav(
    layout: NavLayout,
    rows: List<List<String>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
    value: NavState,
) {
    // Clamping happens before the write, so nav never holds a position outside the layout.
    val clamped = clamp(value, layout)
    nav.value = clamped
    if (clamped.pane == NavPane.Content) {
        // getOrNull gives null searchText when the clamped item index is past the row's end.
        searchText.value = rows[clamped.rowIndex].getOrNull(clamped.itemIndex)
    }
}

// Records the measured height of each region, keyed by region and orientation.
private fun regionModifier(
    sizes: MutableState<Map<Pair<Int, Boolean>, Int>>,
    region: Int,
    horizontal: Boolean,
): Modifier = Modifier.onSizeChanged { size ->
    val key = region to horizontal
    // Writing only on a changed height avoids replacing the map, and recomposing, on every layout
    // pass.
    if (sizes.value[key] != size.height) {
        sizes.value = sizes.value + (key to size.height)
    }
}

private fun openLive(
    channel: Channel?,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    onPlay: (PlayArgs) -> Unit,
) {
    if (!ownsActions(moveSession, busy)) return
    channel?.let { onPlay(it.toPlay("mylist")) }
}

private fun bindMiniBinding(
    binding: MyListMiniBinding,
    covered: Boolean,
    nav: MutableState<NavState>,
    channel: Channel?,
    moveSession: MutableState<MyListMoveSession?>,
    busy: MutableState<Boolean>,
    onPlay: (PlayArgs) -> Unit,
) {
    binding.highlighted = nav.value.pane == NavPane.Mini
    binding.covered = covered
    // The click re-checks ownership when it fires, not when the binding is made.
    binding.onClick = { openLive(channel, moveSession, busy, onPlay) }
}

private fun cancelMove(
    moveSession: MutableState<MyListMoveSession?>,
    moveEnv: State<List<Any?>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
) {
    val session = moveSession.value ?: return
    // A session that is committing cannot be cancelled by back.
    if (session.committing) return
    moveSession.value = null
    // The session is cleared either way, but focus is restored only if the environment it was
    // started in still matches.
    if (session.environment != moveEnv.value) return
    nav.value = session.origin
    searchText.value = session.draft.pickedId
}

private fun handleBack(
    isHardBack: Boolean,
    rows: List<List<String>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    job: MutableState<Job?>,
    moveSession: MutableState<MyListMoveSession?>,
    moveEnv: State<List<Any?>>,
    nav: MutableState<NavState>,
    searchText: MutableState<String?>,
    manageFlag: MutableState<Boolean>,
    modalOpen: MutableState<Boolean>,
    target: MutableState<MyListTarget?>,
    targetKey: MutableState<String?>,
    layout: NavLayout,
    vertical: LazyListState,
    tvHorizontal: LazyListState,
    onHub: (Hub) -> Unit,
    channel: Channel?,
    onPlay: (PlayArgs) -> Unit,
) {
    // A running job is cancelled first; its busy flag is cleared here, not by the job.
    if (busy.value) {
        job.value?.cancel()
        busy.value = false
        return
    }
    if (moveSession.value != null) {
        cancelMove(moveSession, moveEnv, nav, searchText)
        return
    }
    // Soft back exits manage mode and focuses row 2, item 0 with the "manage-tv" id; hard back
    // skips this step.
    if (!isHardBack && manageFlag.value) {
        manageFlag.value = false
        searchText.value = "manage-tv"
        nav.value = nav.value.copy(pane = NavPane.Content, rowIndex = 2, itemIndex = 0)
        return
    }
    when (
        MyListBackPolicy.decide(
            nav.value,
            isHardBack,
            false,
        )
    ) {
        MyListBackPolicy.Action.CloseModal -> if (!modalOpen.value) {
            target.value = null
            targetKey.value = null
        }
        MyListBackPolicy.Action.Top -> {
            moveNav(layout, rows, nav, searchText, nav.value.copy(pane = NavPane.Content, rowIndex = 0, itemIndex = 0))
            // Overrides the id moveNav chose with the first item of the first row.
            searchText.value = rows[0][0]
            scope.launch {
                // Scrolling happens only if focus is still at the top when the coroutine runs, so
                // a later move is not undone.
                if (nav.value.pane == NavPane.Content && nav.value.rowIndex == 0 && nav.value.itemIndex == 0) {
                    vertical.scrollToItem(0)
                    tvHorizontal.scrollToItem(0)
                }
            }
        }
        MyListBackPolicy.Action.Home -> guardedHub(onHub, moveSession, busy, Hub.Home)
        MyListBackPolicy.Action.Resume -> openLive(channel, moveSession, busy, onPlay)
    }
}

/**
 * Suspends until both flows emit once; a missing playlist contributes an empty id.
 */
private suspend fun currentKey(repository: QRepository, store: SettingsStore): MyListScopeKey =
    MyListScopeKey(
        repository.activePlaylist.first()?.id ?: "",
        store.activeProfileId.first(),
    )

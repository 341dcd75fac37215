/*
 * Starts a My List move (reorder) for one item. It moves focus onto the item, marks a capture as
 * running, then asks the repository for a reorder snapshot in a coroutine. A MyListMoveSession is
 * installed only if the scope key, playlist, profile and screen environment still match what was
 * captured. All state is shared through Compose state holders, and the capture flags are always
 * cleared when the coroutine ends.
 */
package tv.q.player.ui.mylist

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

private fun pickupMove(
    enabled: Boolean,
    focusableRows: List<Int>,
    completionEnvironment: List<Any?>,
    scope: CoroutineScope,
    moveSession: MutableState<MyListMoveSession?>,
    capturingMove: MutableState<Boolean>,
    moveStarting: MutableState<Boolean>,
    displayedRows: State<List<List<String>>>,
    navState: MutableState<NavState>,
    selectedId: MutableState<String>,
    captureRow: MutableState<Int?>,
    captureKeys: MutableState<MyListMoveKeys>,
    repository: QRepository,
    key: MyListScopeKey,
    context: Context,
    store: SettingsStore,
    latestCompletionEnvironment: State<List<Any?>>,
    pickupCaptureJob: MutableState<Job?>,
    target: MyListTarget,
) {
    // Refuses to start while a session exists, a capture is running or a start is pending, so two
    // pickups never overlap.
    if (moveSessionOf(moveSession) != null || isCapturingMove(capturingMove) ||
        isMoveStarting(moveStarting) || !enabled
    ) return
    // The row comes from the target's type, and kind is checked only for other types: any type
    // other than "channel" or "group" with kind MOVIE gives 2, otherwise 3.
    val rowIndex = when (target.type) {
        "channel" -> 0
        "group" -> 1
        else -> if (target.kind == MediaKind.MOVIE) 2 else 3
    }
    val displayedIds = displayedRowsOf(displayedRows)[rowIndex]
    // Only an item that is still in the displayed row can start a move.
    if (!displayedIds.contains(target.id)) return
    // The focus position is where rowIndex sits in focusableRows; for example, [1, 2] with
    // rowIndex 2 gives focusedRow 1, and a row that is not listed aborts.
    val focusIndex = focusableRows.indexOf(rowIndex); if (focusIndex < 0) return
    setNavState(
        navState,
        navStateOf(navState).copy(
            pane = NavPane.Content,
            focusedRow = focusIndex,
            focusedCol = MyListMovePolicy.focus(rowIndex, displayedIds, target.id),
        ),
    )
    setSelectedId(selectedId, target.id)
    // Read after the focus update, so the session's origin is the already-focused state.
    val originState = navStateOf(navState)
    // Uses the same index order as the rowIndex mapping above.
    val lane = when (rowIndex) {
        0 -> ReorderLane.FavouriteTv
        1 -> ReorderLane.FavouriteTvGroups
        2 -> ReorderLane.FavouriteMovies
        else -> ReorderLane.FavouriteSeries
    }
    setCaptureRow(captureRow, rowIndex)
    setCapturingMove(capturingMove, true)
    // Key presses made during the capture are collected from an empty set and then copied into the
    // new session.
    setCaptureKeys(captureKeys, MyListMoveKeys())
    pickupCaptureJob.value = scope.launch {
        try {
            val snapshot = repository.captureReorder(lane, displayedIds)
            // If the job was cancelled while captureReorder was suspended, it stops here before
            // showing any toast or installing a session.
            coroutineContext.ensureActive()
            if (snapshot == null) {
                android.widget.Toast.makeText(
                    context,
                    "Library changed. Re-open Move to refresh.",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            val activeKey = currentKey(repository, store)
            // The captured id, row contents and environment must still equal the current ones, so
            // a row edited or reselected during capture is rejected.
            if (activeKey == key &&
                snapshot.playlistId == key.playlistId &&
                snapshot.profileId == key.profileId &&
                MyListMovePolicy.canInstall(
                    capturedEnvironment = completionEnvironment,
                    currentEnvironment = latestEnvironmentOf(latestCompletionEnvironment),
                    capturedItemId = target.id,
                    currentSelectedId = selectedIdOf(selectedId),
                    capturedRow = displayedIds,
                    currentRow = displayedRowsOf(displayedRows)[rowIndex],
                )
            ) {
                // If pickup returns null, no session is set and no toast is shown.
                ReorderDraft.pickup(displayedIds, target.id)?.let {
                    setMoveSession(
                        moveSession,
                        MyListMoveSession(
                            snapshot,
                            it,
                            rowIndex,
                            completionEnvironment,
                            originState,
                            captureKeysOf(captureKeys),
                        ),
                    )
                }
            } else android.widget.Toast.makeText(
                context,
                "Library changed. Re-open Move to refresh.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not reported by the generic failure toast below.
            throw cancelled
        } catch (_: Exception) {
            android.widget.Toast.makeText(
                context,
                "Could not start Move. Please try again.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // Runs on success, failure and cancellation, so capturingMove never stays true and
            // blocks later pickups.
            setCapturingMove(capturingMove, false)
            setCaptureRow(captureRow, null)
        }
    }
}

/*
 * Completes a drag-and-drop reorder: dropMove marks the held session as committing, then in a
 * coroutine commits the draft order through the repository, waits for the base rows to change,
 * reads the saved order back and checks it against the current base row. A read-back that passes
 * becomes the reconciled projection and the displayed row is awaited. A toast, the pane focus and
 * the selection are then set from the outcome. waitForRows and displayedRowAfter poll once per
 * frame, readBack rebuilds the order from settings, and the session is cleared whenever the
 * coroutine ends.
 */
package tv.q.player.ui.mylist

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import java.util.concurrent.CancellationException

/**
 * Finishes a drag-and-drop move of a list entry: commits the reorder, waits for the rows to
 * reflect it, reconciles the displayed rows and reports the outcome.
 */
internal fun dropMove(
    scope: CoroutineScope,
    moving: MutableState<MyListMoveSession?>,
    latestEnvironment: State<List<Any?>>,
    repo: QRepository,
    context: Context,
    visibleRows: List<Int>,
    latestBaseRows: State<List<List<String>>>,
    settings: SettingsStore,
    reconciled: MutableState<MyListProjection?>,
    latestDisplayedRows: State<List<List<String>>>,
    nav: MutableState<NavState>,
    selectedId: MutableState<String?>,
) {
    val heldMove = moveSession(moving) ?: return
    if (heldMove.committing) return
    // The list changed underneath the move; drop it.
    if (heldMove.environment != environment(latestEnvironment)) {
        setMoveSession(moving, null)
        return
    }
    // Marking the session committing before the launch makes any further drop during the commit
    // return at the check above.
    setMoveSession(moving, heldMove.copy(committing = true))
    scope.launch {
        try {
            val result = repo.commitReorder(heldMove.snapshot, heldMove.draft.orderedIds)
            // Each timeout only bounds a wait. If the rows do not change in time, the flow still
            // goes on to the read-back.
            withTimeoutOrNull(1500L) { waitForRows(heldMove, latestBaseRows, latestEnvironment) }
            // A timed-out read-back gives null, which leaves ids null and applied false.
            val readback = withTimeoutOrNull(1000L) { readBack(heldMove, repo, settings) }
            val readEnvironment = environment(latestEnvironment)
            // Only trust the read-back order while account, scope and folder still match the move.
            val ids = if (readback != null) {
                readback.ids?.takeIf {
                    // Entry 3 may match either the scope the read-back computed or the one the
                    // move started with.
                    readEnvironment.take(3) == heldMove.environment.take(3) &&
                        (readEnvironment[3] == readback.scope || readEnvironment[3] == heldMove.environment[3]) &&
                        readEnvironment.drop(8).take(5) == heldMove.environment.drop(8).take(5)
                }
            } else {
                null
            }
            // The read-back order must be a permutation of the current base row.
            val applied = ids != null &&
                ids.size == baseRows(latestBaseRows)[heldMove.row].size &&
                ids.toSet().size == ids.size &&
                ids.toSet() == baseRows(latestBaseRows)[heldMove.row].toSet()
            if (applied) {
                // Applied implies a non-null read-back, so checkNotNull cannot throw here.
                setProjection(reconciled, MyListProjection(heldMove.row, checkNotNull(readback), readEnvironment))
            }
            if (applied) {
                setMoveSession(moving, heldMove.copy(committing = true, verified = true))
            }
            val displayed = if (applied) {
                withTimeoutOrNull(500L) { displayedRowAfter(heldMove, latestDisplayedRows, ids) }
            } else {
                null
            }
            // Agreement compares the draft order with what the screen now shows, and is computed
            // even when displayed is null.
            val agrees = MyListMovePolicy.agrees(
                heldMove.draft.orderedIds,
                displayed,
                heldMove.environment.take(3),
                environment(latestEnvironment).take(3),
            )
            val currentEnvironment = environment(latestEnvironment)
            // Confirmation also needs the projection to stay valid for the current environment, or
            // else the base row must already equal the read-back order.
            val confirmed = applied && displayed != null &&
                currentEnvironment.take(3) == heldMove.environment.take(3) &&
                currentEnvironment.drop(8).take(5) == heldMove.environment.drop(8).take(5) &&
                (currentEnvironment[3] == readEnvironment[3] || currentEnvironment[3] == readback?.scope) &&
                (MyListMovePolicy.projectionValid(readEnvironment, currentEnvironment, readback?.scope) ||
                    baseRows(latestBaseRows)[heldMove.row] == ids)
            // Feedback and focus changes are skipped once the first three environment entries
            // differ from the move's.
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback(result.name, agrees, confirmed),
                    Toast.LENGTH_SHORT,
                ).show()
                // After a verified read-back, focus follows the displayed row. Otherwise it falls
                // back to the unchanged base row.
                val focusRow = if (applied) {
                    displayedRows(latestDisplayedRows)[heldMove.row]
                } else {
                    baseRows(latestBaseRows)[heldMove.row]
                }
                setNav(
                    nav,
                    nav(nav).copy(
                        pane = NavPane.Content,
                        row = visibleRows.indexOf(heldMove.row),
                        column = MyListMovePolicy.focus(heldMove.row, focusRow, heldMove.draft.pickedId),
                    ),
                )
                val pickedId = heldMove.draft.pickedId
                // The selection is cleared if the picked entry is no longer in the focused row.
                setSelectedId(selectedId, if (pickedId in focusRow) pickedId else null)
            }
        } catch (e: CancellationException) {
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback("NotVerified", false, false, true),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            // The cancellation toast passes an extra flag, and rethrowing keeps the cancellation
            // propagating to the scope.
            throw e
        } catch (e: Exception) {
            if (environment(latestEnvironment).take(3) == heldMove.environment.take(3)) {
                Toast.makeText(
                    context,
                    MyListMovePolicy.feedback("NotVerified", false, false),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } finally {
            // Clearing the session on every path, cancellation included, lets the next drop start.
            setMoveSession(moving, null)
        }
    }
}

private suspend fun readBack(
    session: MyListMoveSession,
    repository: QRepository,
    settings: SettingsStore,
): MyListReadback {
    val profile = repository.activeProfileContextForUiWrite()
    val scope = MyListDeleteScope.sourceScope(session.environment[9] as String?, session.environment[10] as String?)
    val routes = MyListFolderRoutePolicy.routeSourceId(session.environment)
    // Ids stay null unless environment entries 0 to 2 equal the active profile's server id, API
    // base and auth token.
    val ids = if (
        session.environment[0] != profile.serverId ||
        session.environment[1] != profile.apiBase ||
        session.environment[2] != profile.authToken
    ) null else when (routes.size) {
        0 -> settings.readFirebaseMyListSavedOrder(profile.serverId, profile.profileId)
        1 -> settings.readPlexFolderSavedOrder(
            session.environment[8] as String,
            routes[0],
            profile.serverId,
        )
        else -> null
    }
    // Flags and base ids are carried over from the session unchanged.
    return MyListReadback(flags = session.flags, baseIds = session.baseIds, ids = ids, scope = scope)
}

private suspend fun waitForRows(
    session: MyListMoveSession,
    rows: State<List<List<String>>>,
    environment: State<List<Any?>>,
) {
    // This returns as soon as the environment or the moved base row differs from the session's
    // snapshot. Otherwise it gives up after 30 frames.
    repeat(30) {
        if (
            environment(environment) != session.environment ||
            baseRows(rows).getOrNull(session.row) != session.baseIds
        ) {
            return
        }
        withFrameMillis { }
    }
}

private suspend fun displayedRowAfter(
    session: MyListMoveSession,
    rows: State<List<List<String>>>,
    expectedRow: List<String>?,
): List<String>? {
    var latest = displayedRows(rows).getOrNull(session.row)
    repeat(30) {
        latest = displayedRows(rows).getOrNull(session.row)
        if (latest == expectedRow) return latest
        withFrameMillis { }
    }
    // The last row seen is returned even when it never matched. It is null if the row index is out
    // of range.
    return latest
}

/*
 * Suspends until the displayed row at the held move's index equals ids exactly, re-checking on
 * each snapshot change, and returns that row.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitDisplayedDrop(
    heldMove: MyListMoveSession,
    latestDisplayedRows: State<List<List<String>>>,
    ids: List<String>,
): List<String> = snapshotFlow {
    latestDisplayedRows.value[heldMove.row]
}.first { current -> displayedIdsMatch(current, ids) }

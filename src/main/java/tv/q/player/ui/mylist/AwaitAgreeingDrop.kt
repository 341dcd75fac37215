/*
 * Suspends until the latest base row at the held move's row, together with the first three
 * environment entries, agrees with the move's draft, then returns that pair.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitAgreeingDrop(
    heldMove: MyListMoveSession,
    latestBaseRows: State<List<List<String>>>,
    latestEnvironment: State<List<Any>>,
): Pair<List<String>, List<Any>> = snapshotFlow {
    latestBaseRows.value[heldMove.row] to
        latestEnvironment.value.take(3)
}.first { pair -> dropAgrees(heldMove, pair) }

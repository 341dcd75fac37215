/*
 * Commits a lane reorder only if the lane still reads as captured, writes it through a
 * compare-and-set on the saved personal library, then reads it back to confirm the result.
 */
package tv.q.player.data.repo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.q.player.data.library.ReorderPolicy
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.library.ReorderSnapshot

internal suspend fun QRepository.commitReorderBlock(
    captured: QRepository.ReorderCapture,
    snapshot: ReorderSnapshot,
    requested: List<String>,
): ReorderResult {
    if (readReorder(snapshot.lane) != captured) return ReorderResult.Stale
    if (requested == captured.visible) return ReorderResult.Unchanged
    // A null expected scope means the policy rejects this order, reported as Stale.
    val expected = ReorderPolicy.changed(captured.scope, captured.scope, snapshot.lane, requested)
        ?: return ReorderResult.Stale
    coroutineContext.ensureActive()
    // Past the last cancellation check, the write and its readback always run to completion.
    return withContext(NonCancellable) {
        try {
            // Store the new lane order only if the saved library still matches the captured state.
            val saved = settings.compareAndSetPersonalLibrary(
                captured.scope,
                captured.pin,
                captured.locked,
                captured.sort,
            ) { currentScope ->
                ReorderPolicy.changed(captured.scope, currentScope, snapshot.lane, requested)
            }
            if (!saved) return@withContext ReorderResult.Stale
            // The readback must show the requested order and expected scope, with every other
            // captured field unchanged.
            if (readReorder(snapshot.lane)?.let { current ->
                    current.visible == requested &&
                        current.scope == expected &&
                        current.copy(scope = captured.scope, visible = captured.visible) == captured
                } == true) ReorderResult.Saved else ReorderResult.NotVerified
        } catch (_: Exception) {
            // Any failure during the write or readback leaves the outcome unknown.
            ReorderResult.NotVerified
        }
    }
}

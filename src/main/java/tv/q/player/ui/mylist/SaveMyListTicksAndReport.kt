/*
 * Runs the bulk tick save through the repository, turns each result into either an applied
 * selection or a message in bulkError, and always reports the outcome before clearing the busy
 * flag.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import tv.q.player.data.repo.QRepository

// Saves the bulk tick selection for the visit and reports to [complete] whether it was applied;
// [busy] is cleared on every path.
internal suspend fun saveMyListTicksAndReport(
    repo: QRepository,
    visit: QRepository.MyListAutosaveSession?,
    desired: Map<String, Boolean>,
    selected: Set<String>,
    complete: (Boolean) -> Unit,
    bulkSelected: MutableState<Set<String>>,
    bulkError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Stays false unless the repository returns Saved, so stale, partial and thrown saves all pass
    // false to complete.
    var completed = false
    try {
        // A missing visit is reported like any other unverified save.
        val session = visit ?: error("Required value was null.")
        when (repo.saveMyListTicks(session, desired)) {
            QRepository.MyListBulkResult.Saved -> {
                bulkSelected.value = selected
                completed = true
            }

            QRepository.MyListBulkResult.Stale -> bulkError.value =
                "Library or visibility changed. Close and reopen to refresh."

            QRepository.MyListBulkResult.FailedMayBePartial -> bulkError.value =
                "Not fully saved; some changes may have applied. Close and reopen to review."
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, but the finally block still
        // runs.
        throw cancellation
    } catch (exception: Exception) {
        bulkError.value =
            "Save not verified; some changes may have applied. Close and reopen to review."
    } finally {
        // complete runs before busy is cleared, so the callback runs while busy still reads true.
        complete(completed)
        busy.value = false
    }
}

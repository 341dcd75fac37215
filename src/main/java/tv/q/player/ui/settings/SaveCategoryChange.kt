/*
 * Saves one category change to the repository, either visibility or lock depending on the
 * visibility flag. It reports success by clearing the message, and reports failure with a retry
 * message. Busy is reset on every exit path.
 */
package tv.q.player.ui.settings

import java.util.concurrent.CancellationException
import tv.q.player.data.model.Category
import tv.q.player.data.repo.QRepository

/**
 * Persists one single-category change: a visibility toggle makes a hidden
 * category visible, otherwise the lock is flipped. Busy always clears so the
 * list can't wedge.
 */
internal suspend fun saveCategoryChange(
    visibility: Boolean,
    repo: QRepository,
    playlistId: String,
    category: Category,
    wasHidden: Boolean,
    wasLocked: Boolean,
    onMessage: (String?) -> Unit,
    setBusy: (Boolean) -> Unit
) {
    try {
        // The new visible value equals wasHidden, so a hidden category becomes visible and a
        // visible one becomes hidden.
        if (visibility) repo.setCategoryVisible(playlistId, category.id, wasHidden) { true }
        else repo.setCategoryLocked(playlistId, category.id, !wasLocked)
        onMessage(null)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing the save error.
        throw e
    } catch (_: Exception) {
        onMessage("Could not save this category. Try again.")
    } finally {
        setBusy(false)
    }
}

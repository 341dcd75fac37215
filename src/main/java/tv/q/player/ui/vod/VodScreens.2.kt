/*
 * Helpers for the VOD browse screen that change caller-owned Compose state to cancel or finish a
 * category move, open the focused item, play a live channel and build the category filter menu. A
 * move is spread across several holders: ids, target, scope, pickup navigation and environment.
 * Every exit path clears all of them together, so no leftover move state survives. A cancelled
 * move returns to the saved pickup navigation only when the environment still matches. A committed
 * move is saved in a coroutine, and the busy flag blocks a second save while one is running.
 */
package tv.q.player.ui.vod

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.VodItem
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.clamp

private fun openLiveFullscreen(channel: Channel?, onPlay: (PlayArgs) -> Unit) {
    if (channel != null) onPlay(channel.toPlay("vod"))
}

// Ends a category move: either cancels it and restores navigation, or saves the new
// order as the manual sort for the move's scope.
private fun finishMove(
    environment: List<Any>,
    layout: NavLayout,
    rows: List<CatRow>,
    model: VodViewModel,
    scope: CoroutineScope,
    moveScope: MutableState<VodCategoryFilters.Scope?>,
    moveIds: MutableState<List<String>?>,
    moveEnvironment: MutableState<List<Any>?>,
    pickupNav: MutableState<NavState?>,
    moveTarget: MutableState<String?>,
    nav: MutableState<NavState>,
    moveCommitted: MutableState<Boolean>,
    moveOriginalMode: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    order: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    currentMoveScope: State<VodCategoryFilters.Scope?>,
    actions: VodFilterActions,
    context: Context,
    commit: Boolean,
) {
    // The scope is read before the cancel branch clears it, because the commit path needs it after
    // that point.
    val completedScope = moveScope.value
    val ids = moveIds.value ?: return
    if (!commit) {
        // A changed environment means the pickup navigation no longer applies, so focus falls back
        // to the clamped categories pane.
        val sameEnvironment = moveEnvironment.value == environment
        val original = pickupNav.value
        moveIds.value = null
        moveTarget.value = null
        moveScope.value = null
        if (sameEnvironment && original != null) {
            nav.value = original
            moveOriginalMode.value = moveCommitted.value
        } else {
            menuOpen.value = false
            moveOriginalMode.value = false
            nav.value = clamp(nav.value.copy(pane = NavPane.Categories), layout.copy(categoryCount = rows.size))
        }
        order.value = rows.map { it.id }
        model.selectCategory(rows.getOrNull(nav.value.categoryIndex)?.id?.takeUnless { it == "ALL" })
        pickupNav.value = null
        moveEnvironment.value = null
        return
    }
    // A commit with no scope, or one made while busy, returns and leaves all move state in place.
    if (completedScope == null || busy.value) return
    busy.value = true
    scope.launch {
        val saved = try {
            // Nothing is written if the scope changed while the move was open. The manual order is
            // written first, and mode is set to "manual" only if that write succeeds.
            VodCategoryFilters.same(completedScope, currentMoveScope.value) &&
                actions.preference(completedScope, "manual", VodCategoryFilters.encode(ids)) &&
                actions.preference(completedScope, "mode", "manual")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Any other exception counts as a
            // failed save.
            throw e
        } catch (_: Exception) {
            false
        } finally {
            busy.value = false
        }
        // Move state is cleared whether or not the save succeeded. Navigation and order are left
        // as the move left them.
        moveIds.value = null
        moveTarget.value = null
        moveScope.value = null
        pickupNav.value = null
        moveEnvironment.value = null
        if (!saved) Toast.makeText(context, "Could not save category order", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Guards VOD favourite toggles so a result counts only while the favourite scope stays the same;
 * apply writes, then confirms by rereading through membership.
 */
package tv.q.player.ui.home

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Small coordinator for VOD favourite toggles. A stale scope, or a membership
 * that differs from the requested value after the write, makes the operation
 * return `null`; otherwise the caller receives the fresh local membership.
 */
class HomeVodFavouriteActions(
    private val currentScope: suspend () -> HomeFavouriteScope?,
    private val read: suspend (HomeFavouriteTarget) -> Boolean,
    private val write: suspend (HomeFavouriteTarget, Boolean) -> Unit,
) {
    /**
     * Scope is checked both before and after the read, so a scope switch mid-read yields null.
     */
    suspend fun membership(target: HomeFavouriteTarget): Boolean? {
        if (currentScope() != target.scope) return null
        val value = read(target)
        return value.takeIf { currentScope() == target.scope }
    }

    suspend fun apply(target: HomeFavouriteTarget, wanted: Boolean?): Boolean? {
        wanted ?: return null
        if (currentScope() != target.scope) return null
        // Cancellation is checked before writing and again before rereading.
        coroutineContext.ensureActive()
        write(target, wanted)
        coroutineContext.ensureActive()
        // For example, wanting true but rereading false returns null.
        val fresh = membership(target) ?: return null
        return fresh.takeIf { it == wanted }
    }
}

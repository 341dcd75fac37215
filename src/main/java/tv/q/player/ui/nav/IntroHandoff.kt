/*
 * Waits for the intro only when one is required: Unit at once otherwise, or null if timeoutMs
 * passes before end completes.
 */
package tv.q.player.ui.nav

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for the intro to end when one is required, bounded by a timeout;
 * yields null when the timeout elapses first.
 */
internal object IntroHandoff {
    suspend fun awaitEnd(
        introRequired: Boolean,
        end: Deferred<Unit>,
        timeoutMs: Long,
    ): Unit? =
        if (!introRequired) Unit else withTimeoutOrNull(timeoutMs) { end.await() }
}

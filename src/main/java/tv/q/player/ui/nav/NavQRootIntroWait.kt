/*
 * Waits for the intro handoff by passing the flag, deferred and 10_000L to IntroHandoff.awaitEnd.
 */
package tv.q.player.ui.nav

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitIntroWait(introRequired: Boolean, introEnd: CompletableDeferred<Unit>) {
    IntroHandoff.awaitEnd(introRequired, introEnd, 10_000L)
}

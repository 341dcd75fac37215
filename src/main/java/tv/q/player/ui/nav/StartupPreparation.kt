/*
 * Overlaps a target read with a minimum splash delay, so startup takes the longer of the two, not
 * their sum.
 */
package tv.q.player.ui.nav

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

object StartupPreparation {

    /**
     * Reads the target while a child coroutine owns the minimum intro clock of
     * [splashMs]; the result is returned once both the read and the intro are done.
     */
    suspend fun <T> duringIntro(
        splashMs: Long,
        readTarget: suspend () -> T,
    ): T = coroutineScope {
        val intro = async { delay(splashMs) }
        val target = readTarget()
        // A fast read still waits out splashMs, and if the read throws, coroutineScope cancels the
        // intro.
        intro.await()
        target
    }
}

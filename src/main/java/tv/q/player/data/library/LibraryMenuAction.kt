/*
 * Runs a suspending save and reports whether it succeeded: ordinary exceptions count as false,
 * cancellation is rethrown, and complete is skipped if the coroutine was cancelled meanwhile.
 */
package tv.q.player.data.library

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object LibraryMenuAction {
    suspend fun run(write: suspend () -> Boolean, complete: (Boolean) -> Unit) {
        val saved = try {
            write()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        coroutineContext.ensureActive()
        complete(saved)
    }
}

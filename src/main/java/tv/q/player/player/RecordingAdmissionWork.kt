/*
 * Runs submitted suspend blocks one at a time on the given dispatcher and skips any block whose
 * generation was invalidated before it got the lock. Running blocks can poll current() to notice
 * invalidation, and failures after invalidation are dropped.
 */
package tv.q.player.player

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RecordingAdmissionWork(
    main: CoroutineDispatcher,
    private val onFailure: (Exception) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val admission = Mutex()
    private val generation = AtomicLong()

    fun invalidate() {
        generation.incrementAndGet()
    }

    fun submit(block: suspend (current: () -> Boolean) -> Unit): Job {
        // The generation is captured at submit time, so an invalidate() between submit and launch
        // still skips the block.
        val captured = generation.get()
        return scope.launch {
            admission.withLock {
                val current = { generation.get() == captured }
                if (current()) {
                    try {
                        block(current)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that it never reaches onFailure.
                        throw error
                    } catch (error: Exception) {
                        if (current()) {
                            onFailure(error)
                        }
                    }
                }
            }
        }
    }
}

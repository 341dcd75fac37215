/*
 * Runs the scan callback at most once at a time: every request made while a scan is in flight gets
 * that same job, and the next request after it completes starts a fresh one.
 */
package tv.q.player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fuses scan requests: while a previously launched [scan] has not completed, a request
 * returns that job; otherwise a new scan is launched on [scope] with the IO dispatcher.
 * The fuse is check-then-set only and never awaits inside its lock.
 */
class RecordingScanWork(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val scan: () -> Unit,
) {
    private var pendingScan: Job? = null
    private val lock = Any()

    /** The launched scan, or the unfinished one a previous request already started. */
    fun request(): Job = synchronized(lock) {
        // A job that ended by failure or cancellation also counts as completed, so the next
        // request launches a new scan instead of returning it.
        pendingScan?.takeIf { !it.isCompleted }
            ?: scope.launch(Dispatchers.IO) { scan() }.also { pendingScan = it }
    }
}

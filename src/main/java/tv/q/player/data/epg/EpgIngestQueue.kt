/*
 * Keeps one running ingest job per playlist id. A finished job removes its own entry, so a later
 * request can start again.
 */
package tv.q.player.data.epg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Starts at most one ingest for each playlist and discards any duplicate request
 *  that arrives before that in-flight block completes. */
internal class EpgIngestQueue(private val scope: CoroutineScope) {
    private val jobs = mutableMapOf<String, Job>()

    fun schedule(playlistId: String, block: suspend () -> Unit): Boolean = synchronized(jobs) {
        val running = jobs[playlistId]
        if (running != null && !running.isCompleted) return false
        // A lazy start lets the job and its cleanup be registered under the lock before the block
        // runs.
        val job = scope.launch(start = CoroutineStart.LAZY) { block() }
        jobs[playlistId] = job
        job.invokeOnCompletion {
            // The identity check stops a finished job from removing a newer job for the same
            // playlist.
            synchronized(jobs) { if (jobs[playlistId] === job) jobs.remove(playlistId) }
        }
        // Returns true, since this call is the one that starts the lazy job.
        job.start()
    }
}

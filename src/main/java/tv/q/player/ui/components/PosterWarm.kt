package tv.q.player.ui.components

import android.content.Context
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import kotlin.collections.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Warms posters into Coil's caches ahead of the card landing on screen.
 */
object PosterWarm {
    /** Concurrent downloads. */
    private const val WORKERS = 6

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Everything already queued or warmed, so each poster is enqueued once. */
    internal val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val waiting = ArrayDeque<String>()
    private var running = 0
    private val lock = Any()

    /**
     * Queue posters for warming, newest batch first.
     */
    fun enqueue(context: Context, urls: List<String>) {
        val ctx = context.applicationContext
        val fresh = PosterCache.unseen(seen, urls, 32)
        if (fresh.isEmpty()) return
        synchronized(lock) {
            // Rebuilt from the queue, not appended to it: new urls go in first and win any
            // collision, and the backlog is capped behind them.
            val priorityQueue = PosterCache.prioritize(waiting.toList(), fresh, 48)
            // A url dropped from the queue was never warmed, so it is forgotten and may be
            // enqueued again later.
            val kept = priorityQueue.toHashSet()
            seen.removeAll(waiting.filterNot(kept::contains).toSet())
            waiting.clear()
            waiting.addAll(priorityQueue)
            seen.addAll(fresh)
            while (running < WORKERS && waiting.isNotEmpty()) launchLocked(ctx)
        }
    }

    private fun launchLocked(app: Context) {
        val url = waiting.removeFirst()
        running++
        scope.launch {
            val saved = runCatching { Coil.imageLoader(app).execute(warmRequest(app, url)) }.getOrNull()
            // A failed warm is forgotten so a later enqueue can try it again.
            if (saved == null || saved is ErrorResult) seen.remove(url)
            synchronized(lock) {
                running--
                while (running < WORKERS && waiting.isNotEmpty()) launchLocked(app)
            }
        }
    }

    /**
     * The card's request with its own memory cache key; the disk cache key stays the url.
     */
    internal fun warmRequest(context: Context, url: String): ImageRequest =
        PosterCache.request(context, url).newBuilder()
            .memoryCacheKey("$url#warm")
            .build()
}

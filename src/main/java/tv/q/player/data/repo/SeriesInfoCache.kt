/*
 * Memoizes fetched values per key and lets concurrent callers share one fetch. The first caller
 * for a missing or stale key creates the deferred and becomes the owner; later callers only await
 * it. One lock guards both maps, and the fetch runs outside that lock.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CompletableDeferred

/**
 * In-process cache with a ten-minute lifetime and at most 24 entries.
 * Concurrent requests for the same key share a single fetch.
 */
internal class SeriesInfoCache<T>(
    private val cacheable: (T) -> Boolean = { true },
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private data class Entry<T>(val value: T, val loadedAt: Long)

    private val guard = Any()
    private val entries = LinkedHashMap<String, Entry<T>>()
    private val pending = mutableMapOf<String, CompletableDeferred<T>>()

    suspend fun get(key: String, fetch: suspend () -> T): T {
        val (deferred, owner) = synchronized(guard) {
            entries[key]?.let { cached ->
                if ((nowMs() - cached.loadedAt).let { it in 0 until 10 * 60_000 }) {
                    return cached.value
                }
            }
            pending[key]?.let { return@synchronized it to false }
            CompletableDeferred<T>().also { pending[key] = it } to true
        }
        if (!owner) return deferred.await()

        return try {
            val value = fetch()
            synchronized(guard) {
                if (cacheable(value)) {
                    // Removing first moves the key to the end of the insertion-ordered map, so the
                    // eviction loop drops the oldest load.
                    entries.remove(key)
                    entries[key] = Entry(value, nowMs())
                    while (entries.size > 24) entries.remove(entries.keys.first())
                }
                pending.remove(key)
            }
            deferred.complete(value)
            value
        } catch (error: Throwable) {
            // Failures are not cached: waiters get the same error, and the next call retries the
            // fetch.
            synchronized(guard) { pending.remove(key) }
            deferred.completeExceptionally(error)
            throw error
        }
    }
}

/*
 * Caches image bytes for http and https URLs, both in an access-ordered memory map and as ".img"
 * files with ".time" expiry files beside them, all keyed by a hex digest of the URL. get looks in
 * memory, then on disk, then joins or starts one shared lazy fetch per key. At most six downloads
 * run at once. After a failed fetch or an invalidate, the key is not fetched again for RetryMs,
 * and get returns the older bytes or null. The maps, the byte totals and the directory are changed
 * only while gate is held.
 */
package tv.q.player.net

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class LogoByteCache(
    private val scope: CoroutineScope,
    private val directory: File,
    private val download: suspend (String) -> LogoDownload,
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxMemoryBytes: Long = 8 * 1024 * 1024,
    private val maxDiskBytes: Long = 512 * 1024 * 1024
) {
    /**
     * kotlinx Mutex is not reentrant, so the non-suspending helpers called under it must never
     * lock it again.
     */
    private val gate = Mutex()
    private val slots = Semaphore(6)
    /**
     * Access order moves each read entry to the end, so the first entry is always the least
     * recently used one and is evicted first.
     */
    private val memory = LinkedHashMap<String, Entry>(16, 0.75f, true)
    /**
     * Holds one Work per key, so callers that overlap share a single download.
     */
    private val flights = HashMap<String, Work>()
    private val failedAt = LinkedHashMap<String, Long>()
    private var memoryBytes = 0L
    /**
     * Stays null until the first save sums the image files, and removeDisk leaves it null.
     */
    private var diskBytes: Long? = null
    val downloads = AtomicInteger()
    val failures = AtomicInteger()
    val diskHits = AtomicInteger()
    val memoryHits = AtomicInteger()

    /**
     * Without refresh, any cached entry is returned even if it has expired. With refresh, an entry
     * is used only while expiresAt is later than now.
     */
    suspend fun get(url: String, refresh: Boolean = false): ByteArray? {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        val key = key(url)
        val read = gate.withLock {
            val current = cached(key)
            val failedWhen = failedAt[key]
            when {
                current != null && (!refresh || current.expiresAt > clock()) -> Read(bytes = current.bytes)
                // A failure at t=1000 blocks fetching until t=61000. Until then get returns the
                // stale bytes or null.
                failedWhen != null && clock() - failedWhen < RetryMs -> Read(bytes = current?.bytes)
                else -> {
                    val work = flights[key] ?: startFetch(url, key, current)
                    work.waiters++
                    Read(work = work)
                }
            }
        }
        val work = read.work ?: return read.bytes
        // start runs outside the lock and does nothing if the Deferred is already running.
        work.result.start()
        try {
            return work.result.await()
        } catch (error: CancellationException) {
            // A fetch stopped by clear gives null, unless this caller was itself cancelled.
            currentCoroutineContext().ensureActive()
            return null
        } finally {
            withContext(NonCancellable) {
                gate.withLock {
                    work.waiters--
                    if (work.waiters == 0 && !work.started) {
                        if (flights[key] === work) flights.remove(key)
                        work.result.cancel()
                    }
                }
            }
        }
    }

    suspend fun invalidate(url: String) {
        val key = key(url)
        gate.withLock {
            memory.remove(key)?.let { memoryBytes -= it.bytes.size }
            removeDisk(key)
            // With both copies removed, get returns null for this URL during the next RetryMs.
            failedAt[key] = clock()
        }
    }

    suspend fun clear() {
        gate.withLock {
            // Cancelled fetches remove themselves from flights later, in their own finally blocks.
            flights.values.forEach { it.result.cancel() }
            memory.clear()
            memoryBytes = 0L
            failedAt.clear()
            directory.listFiles()?.forEach { it.delete() }
            diskBytes = 0L
        }
    }

    private fun startFetch(url: String, key: String, old: Entry?): Work {
        lateinit var created: Work
        // The body reads created, which is safe only because a lazy start cannot run before the
        // assignment below.
        created = Work(scope.async(start = CoroutineStart.LAZY) {
            try {
                slots.withPermit {
                    // Once this is set, get no longer cancels the work when its waiters leave.
                    created.started = true
                    downloads.incrementAndGet()
                    val fetched = download(url)
                    check(validImage(fetched.bytes)) { "Invalid logo bytes" }
                    // Expiry is clamped to between now and 24 hours later. For example, freshForMs
                    // of -5 gives now, and three days gives now plus 86,400,000.
                    val next = Entry(fetched.bytes, clock() + fetched.freshForMs.coerceIn(0, MAX_FRESH_MS))
                    gate.withLock {
                        if (fetched.persist) save(key, next)
                        else removeDisk(key)
                        remember(key, next)
                        failedAt.remove(key)
                    }
                    fetched.bytes
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                recordFailure(key)
                old?.bytes
            } finally {
                withContext(NonCancellable) {
                    // The identity check keeps a newer Work for the same key in place.
                    gate.withLock { if (flights[key] === created) flights.remove(key) }
                }
            }
        })
        flights[key] = created
        return created
    }

    private suspend fun recordFailure(key: String) {
        failures.incrementAndGet()
        gate.withLock {
            failedAt[key] = clock()
            // Keeps at most 8192 keys and drops the entry inserted earliest.
            while (failedAt.size > 8192) failedAt.remove(failedAt.keys.first())
        }
    }

    /**
     * A disk hit is loaded into memory and its file time is updated for disk eviction. A missing
     * ".time" file gives expiry 0, so a refresh always fetches again.
     */
    private fun cached(key: String): Entry? {
        memory[key]?.let {
            memoryHits.incrementAndGet()
            return it
        }
        val file = File(directory, "$key.img")
        val size = file.length()
        if (!file.isFile || size !in 1..MaxImageBytes) return null
        val bytes = runCatching(file::readBytes).getOrNull() ?: return null
        if (!validImage(bytes)) {
            removeDisk(key)
            return null
        }
        val expiresAt = runCatching { File(directory, "$key.time").readText().toLong() }.getOrDefault(0L)
        file.setLastModified(clock())
        return Entry(bytes, expiresAt).also {
            remember(key, it)
            diskHits.incrementAndGet()
        }
    }

    private fun remember(key: String, entry: Entry) {
        memory.remove(key)?.let { memoryBytes -= it.bytes.size }
        // An entry larger than the whole memory budget is not kept in memory, but the key's older
        // entry has already been dropped.
        if (entry.bytes.size > maxMemoryBytes) return
        memory[key] = entry
        memoryBytes += entry.bytes.size
        while (memoryBytes > maxMemoryBytes && memory.isNotEmpty()) memory.remove(memory.entries.first().key)?.let { memoryBytes -= it.bytes.size }
    }

    private fun imageFiles(): List<File> = directory.listFiles()?.filter { it.extension == "img" }.orEmpty()

    private fun save(key: String, entry: Entry) {
        directory.mkdirs()
        if (diskBytes == null) diskBytes = imageFiles().sumOf(File::length)
        val file = File(directory, "$key.img")
        val old = file.length()
        // The bytes are written to ".part" and then renamed. If the rename fails twice, check
        // throws, and the fetch counts as failed.
        val temporary = File(directory, "$key.part")
        temporary.writeBytes(entry.bytes)
        if (!temporary.renameTo(file)) {
            file.delete()
            check(temporary.renameTo(file)) { "Logo cache commit failed" }
        }
        File(directory, "$key.time").writeText(entry.expiresAt.toString())
        file.setLastModified(clock())
        // old is 0 when no earlier file existed.
        diskBytes = diskBytes!! - old + entry.bytes.size
        if (diskBytes!! > maxDiskBytes) {
            // Files are deleted from the oldest modification time onward until the total is within
            // budget.
            val victims = imageFiles().sortedBy(File::lastModified)
            victims.forEach { victim ->
                if (diskBytes!! <= maxDiskBytes) return@forEach
                val bytes = victim.length()
                if (victim.delete()) diskBytes = diskBytes!! - bytes
                File(directory, "${victim.nameWithoutExtension}.time").delete()
            }
        }
    }

    private fun removeDisk(key: String) {
        val file = File(directory, "$key.img")
        val bytes = file.length()
        if (file.delete()) diskBytes = diskBytes?.minus(bytes)
        File(directory, "$key.time").delete()
    }

    private data class Entry(val bytes: ByteArray, val expiresAt: Long)
    private data class Read(val bytes: ByteArray? = null, val work: Work? = null)

    // A download that has begun is not cancelled when its last waiter leaves.
    private class Work(val result: Deferred<ByteArray?>) {
        @Volatile
        var started = false
        /**
         * Counts the callers waiting on result, and is changed only under gate.
         */
        var waiters = 0
    }

    companion object {
        const val MaxImageBytes = 2 * 1024 * 1024
        const val RetryMs = 60_000L
        private const val MAX_FRESH_MS = 24 * 60 * 60 * 1000L

        /**
         * The 64-character lowercase hex string is used as the base name of the files.
         */
        fun key(url: String): String = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        /**
         * Needs between 3 and MaxImageBytes bytes, so the short checks below can safely index
         * bytes[2]. The leading bytes must match one of several fixed signatures.
         */
        fun validImage(bytes: ByteArray): Boolean {
            if (bytes.size !in 3..MaxImageBytes) return false
            return bytes.size >= 8 && bytes.take(8).toByteArray().contentEquals(byteArrayOf(
                0x89.toByte(),
                0x50,
                0x4E,
                0x47,
                0x0D,
                0x0A,
                0x1A,
                0x0A
            )) ||
                bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() ||
                bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" ||
                bytes.size >= 6 && String(bytes, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" } ||
                bytes[0] == 'B'.code.toByte() && bytes[1] == 'M'.code.toByte()
        }
    }
}

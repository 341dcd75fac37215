/*
 * Fetches channel logos as compressed bytes through one lazily built byte cache and turns them
 * into Compose bitmaps. store builds that cache once and gives it a network loader. For a key with
 * no file in the current directory, the loader tries the previous cache directory, Coil's disk
 * cache and two bundled asset folders, then hands these candidates and a download fallback to the
 * selection step. bitmap reads bytes through the cache, decodes them with Coil and evicts entries
 * that fail to decode, while start and warm pre-fetch URL lists on the shared IO scope. download
 * performs the HTTP request, caps the body and derives persistence and freshness from
 * Cache-Control.
 */
package tv.q.player.net

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import tv.q.player.data.repo.QRepository

/**
 * Channel-logo pipeline.
 *
 * Compressed logo bytes live in a dedicated byte cache under the app's cache directory;
 * bitmaps are decoded through Coil on demand at a bounded size, with Coil's own disk and
 * network layers disabled. Downloads happen through [download], driven by the byte cache.
 */
object ChannelLogos {
    /**
     * SupervisorJob keeps a failure in one coroutine launched here from cancelling the scope and
     * its other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set once by store; Volatile lets clear read it without taking the store lock.
     */
    @Volatile private var cache: LogoByteCache? = null
    /**
     * Guards start so the warm collector is launched at most once; later calls are ignored even
     * with a different flow.
     */
    private val started = AtomicBoolean(false)
    // Counts network downloads started.
    internal val networkLoads = AtomicInteger(0)

    /**
     * Synchronized so concurrent first callers build only one cache; later calls return the stored
     * instance at once.
     */
    @Synchronized
    internal fun store(context: Context): LogoByteCache {
        cache?.let { return it }
        val app = context.applicationContext
        val dir = File(app.cacheDir, "channel_logo_bytes_v3")
        return LogoByteCache(
            scope = scope,
            directory = dir,
            download = { url ->
                val key = LogoByteCache.key(url)
                val needsDiskRecovery = !File(dir, "$key.img").exists()
                // Recover bytes from the previous cache generation, then from Coil's disk cache.
                // Each candidate is size-checked and validated; any failure yields null.
                val imageCache = if (needsDiskRecovery) {
                    runCatching {
                        // The key is the same in both generations, so the older file is looked up
                        // under the same name.
                        val previous = File(File(app.cacheDir, "channel_logo_bytes_v2"), "$key.img")
                        // Files outside 1..2_097_152 bytes are skipped without being read, which
                        // matches the cap download enforces.
                        previous.takeIf { it.isFile && it.length() in 1L..2_097_152L }
                            ?.readBytes()?.takeIf(LogoByteCache::validImage)
                            ?: Coil.imageLoader(app).diskCache?.let { disk ->
                        disk.openSnapshot(url)?.use { snapshot ->
                            val length = disk.fileSystem.metadata(snapshot.data).size ?: 0L
                            // A size missing from the metadata becomes 0 and is rejected like an
                            // empty entry.
                            if (length !in 1L..2_097_152L) null
                            else disk.fileSystem.source(snapshot.data).buffer().use { it.readByteArray() }
                                .takeIf(LogoByteCache::validImage)
                        }
                    }
                    }.getOrNull()
                } else null
                // Logos bundled as app assets, validated before use.
                val bundled = if (needsDiskRecovery) {
                    runCatching {
                        app.assets.open("provider_logos_hq/$key.img")
                            .use { it.readBytes() }.takeIf(LogoByteCache::validImage)
                    }.getOrNull()
                } else null
                val legacy = if (imageCache == null && needsDiskRecovery) {
                    // Legacy assets are read only when neither older cache source produced bytes,
                    // while the bundled high-quality assets are always read on recovery.
                    runCatching {
                        app.assets.open("provider_logos/$key.img")
                            .use { it.readBytes() }.takeIf(LogoByteCache::validImage)
                    }.getOrNull()
                } else null
                LogoRecoverySelection.choose(bundled, imageCache, legacy) { download(url) }
            },
            // An eighth of the usable cache space, bounded to 8..512 MiB.
            maxDiskBytes = (app.cacheDir.usableSpace / 8).coerceIn(8_388_608L, 536_870_912L),
        ).also { cache = it }
    }

    /**
     * Returns null when the cache yields no bytes or the decode fails; all work runs on the IO
     * dispatcher.
     */
    suspend fun bitmap(context: Context, url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        SystemClock.elapsedRealtime()
        val byteCache = store(context)
        val bytes = byteCache.get(url) ?: return@withContext null
        SystemClock.elapsedRealtime()
        // The SHA-256 hex of the bytes goes into the memory cache key, so new bytes for the same
        // URL never reuse a stale decoded bitmap.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val loader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(bytes)
            .size(512, 512)
            // The bytes come from the logo cache; keep Coil's disk and network layers out.
            .memoryCacheKey("quartz-channel-logo:${LogoByteCache.key(url)}:$fingerprint")
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.DISABLED)
            .build()
        val rendered = loader.execute(request)
        // Only a BitmapDrawable counts as success; an error result or any other drawable type
        // leads to eviction below.
        val bitmap = (rendered as? SuccessResult)?.drawable.let { it as? BitmapDrawable }
            ?.bitmap
        if (bitmap == null) {
            // The cached bytes did not decode to a bitmap; drop them from the cache.
            store(context).invalidate(url)
        }
        SystemClock.elapsedRealtime()
        bitmap?.asImageBitmap()
    }

    /**
     * Passive warm: once the URL list settles, waits and then warms every URL. A newer list
     * cancels and restarts the running warm.
     */
    @OptIn(FlowPreview::class)
    fun start(context: Context, urls: Flow<List<String>>) {
        if (!started.compareAndSet(false, true)) return
        val app = context.applicationContext
        // Runs on the object's own scope, so the warm keeps going after the caller's scope ends.
        scope.launch {
            try {
                // A list must stay unchanged for 500 ms to pass debounce, and collectLatest then
                // cancels the running wait or warm. For example, a list settling 3 s into the 8 s
                // delay restarts the delay from zero.
                urls.debounce(500).collectLatest { snapshot ->
                    delay(8_000)
                    Log.i("QLogo", "warm start unique=${snapshot.size}")
                    // Passes refresh = true to the cache for every URL in the snapshot.
                    warm(app, snapshot, refresh = true)
                    val bytes = store(app)
                    Log.i(
                        "QLogo",
                        "warm done unique=${snapshot.size} network=${networkLoads.get()} failed=${bytes.failures.get()} diskHits=${bytes.diskHits.get()}",
                    )
                }
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation of collectLatest or the scope is not logged as a
                // failure.
                throw failure
            } catch (failure: Exception) {
                // Messages may contain URLs. Log only the exception type.
                Log.w("QLogo", "warm stopped (${failure.javaClass.simpleName}); details withheld")
            }
        }
    }

    /**
     * Two workers share one atomic index, so each list position is claimed exactly once and at
     * most two fetches run at a time. Duplicate URLs are fetched once per occurrence, and the call
     * returns when both workers run past the end.
     */
    suspend fun warm(context: Context, urls: List<String>, refresh: Boolean = false) = withContext(Dispatchers.IO) {
        val index = AtomicInteger(0)
        coroutineScope {
            repeat(2) {
                launch {
                    while (true) {
                        // getOrNull past the end yields null and stops this worker, so an empty
                        // list ends both workers at once.
                        val url = urls.getOrNull(index.getAndIncrement()) ?: break
                        store(context).get(url, refresh)
                        // A 10 ms pause between items spaces out each worker's requests.
                        delay(10)
                    }
                }
            }
        }
    }

    /**
     * Does nothing if store has never run.
     */
    suspend fun clear() {
        cache?.clear()
    }

    /**
     * Built on the first download by passing the client from QRepository.okHttp to
     * ArtworkHttp.client.
     */
    private val client by lazy { ArtworkHttp.client(QRepository.okHttp()) }
    internal suspend fun download(url: String): LogoDownload = suspendCancellableCoroutine { cont ->
        networkLoads.incrementAndGet()
        val call = client.newCall(Request.Builder().url(url).build())
        // Cancelling the coroutine cancels the HTTP call, and the isActive checks stop any late
        // callback from resuming a second time.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The original exception is replaced by a fixed message, so its details do not
                // reach the caller.
                if (cont.isActive) cont.resumeWithException(IOException("Logo request failed"))
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (!it.isSuccessful) throw IllegalStateException("Logo HTTP ${it.code}")
                        val body = it.body ?: throw IllegalStateException("Empty logo body")
                        // The declared length is checked first. An unknown length reports -1 and
                        // passes, leaving the read loop to enforce the cap.
                        if (body.contentLength() > 2_097_152L) throw IllegalStateException("Logo too large")
                        val out = ByteArrayOutputStream()
                        body.byteStream().use { input ->
                            val buffer = ByteArray(16_384)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Checked before each write, so a body of exactly 2_097_152 bytes
                                // is accepted and one more byte is rejected.
                                if (out.size() + read > 2_097_152) {
                                    throw IllegalStateException("Logo too large")
                                }
                                out.write(buffer, 0, read)
                            }
                        }
                        val cacheControl = it.cacheControl
                        // no-store makes the bytes non-persistable. Freshness is max-age in
                        // milliseconds, or a day when max-age is absent (-1); for example,
                        // max-age=600 gives 600_000.
                        val downloaded = LogoDownload(
                            out.toByteArray(),
                            persist = !cacheControl.noStore,
                            freshForMs = (cacheControl.maxAgeSeconds.takeIf { seconds -> seconds >= 0 }
                                ?: 86_400) * 1_000L,
                        )
                        if (cont.isActive) cont.resume(downloaded)
                    }
                } catch (_: Exception) {
                    // Every exception, including the status, body and size checks above, reaches
                    // the caller as one IOException.
                    if (cont.isActive) cont.resumeWithException(IOException("Invalid logo response"))
                }
            }
        })
    }
}

package tv.q.player.player

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Size limit of a single recording file (16 GiB).
private const val maxBytes = 17_179_869_184L

class RecordingCapture(
    http: OkHttpClient,
    sharedRoute: PlaylistRouting.Owner? = null,
    private val requestBlockedReason: suspend () -> String? = { null },
) {
    private val lock = Object()
    private val stopSignal = CompletableDeferred<Unit>()
    @Volatile private var stopped = false
    private var call: Call? = null
    private val route = sharedRoute ?: PlaylistRouting.Owner(
        admit = { update ->
            synchronized(lock) {
                if (stopped) false else {
                    update()
                    true
                }
            }
        },
    )
    private val client = PlaylistRouting.innermost(http.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .addNetworkInterceptor(Interceptor { chain -> chain.proceed(chain.request()) }))
        .build()

    fun stop() {
        synchronized(lock) {
            stopped = true
            stopSignal.complete(Unit)
            call?.cancel()
            lock.notifyAll()
        }
    }

    suspend fun capture(url: String, out: File, onBytes: (Long) -> Unit): Long = withContext(Dispatchers.IO) {
        val sink = FileOutputStream(out)
        sink.use {
        val initial = response(url)
        initial.use { response ->
            val type = response.header("Content-Type").orEmpty()
            val final = response.request.url.toString()
            val body = response.peekBody(1L shl 20).string().trim()
            val hls = type.contains("mpegurl", true) ||
                final.substringBefore('?').endsWith(".m3u8", true) ||
                body.startsWith("#EXTM3U")
            if (hls) hls(final, body, sink, onBytes) else {
                try {
                    copy(response, sink, onBytes)
                } catch (exception: IOException) {
                    if (!stopped) throw exception
                }
                if (!stopped) reopen(final, sink, onBytes)
            }
        }
        sink.channel.size()
        } }

    private suspend fun response(url: String): Response {
        var target = url
        repeat(21) {
            val response = admittedResponse(target)
            if (response.code !in listOf(300, 301, 302, 303, 307, 308)) return response
            val next = response.header("Location")?.let(response.request.url::resolve)
            response.close()
            target = next?.toString() ?: throw RecordingCaptureFailure("Invalid recording redirect")
        }
        throw RecordingCaptureFailure("Too many recording redirects")
    }

    private suspend fun admittedResponse(url: String): Response {
        if (stopped) throw IOException("Recording stopped")
        val admission = coroutineScope {
            val check = async { requestBlockedReason() }
            try {
                select<String?> {
                    stopSignal.onAwait { null }
                    check.onAwait { it }
                }
            } catch (error: Throwable) {
                check.cancel()
                throw error
            }.also { check.cancel() }
        }
        coroutineContext.ensureActive()
        if (stopped) throw IOException("Recording stopped")
        if (admission != null) throw RecordingAdmissionDenied(admission)
        val next = client.newCall(Request.Builder().url(url)
            .tag(PlaylistRouting.Owner::class.java, route)
            .header("User-Agent", "Q/1.0")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity").build())
        synchronized(lock) {
            if (stopped) throw IOException("Recording stopped")
            call = next
        }
        val response = next.execute()
        if (response.isSuccessful ||
            response.code in listOf(300, 301, 302, 303, 307, 308)
        ) return response
        val status = response.code
        val detail = response.body?.string().orEmpty()
            .replace(Regex("https?://\\S+"), "[url]")
            .replace(Regex("\\s+"), " ")
            .trim().take(80)
            .let { if (it.isBlank()) "" else " — $it" }
        response.close()
        throw RecordingCaptureFailure("Recording server returned HTTP $status$detail")
    }

    private fun transportSibling(url: String): String? {
        val path = url.substringBefore('?')
        if (!path.endsWith(".m3u8", ignoreCase = true)) return null
        val sibling = path.dropLast(5) + ".ts"
        val query = url.substringAfter('?', "")
        return if (query.isEmpty()) sibling else "$sibling?$query"
    }

    private fun copy(response: Response, sink: FileOutputStream, onBytes: (Long) -> Unit) {
        val input = response.body?.byteStream() ?: throw IOException("Empty recording stream")
        val buffer = ByteArray(32 shl 10)
        while (!stopped && sink.channel.size() < maxBytes) {
            val read = input.read(buffer)
            if (read < 0) break
            sink.write(buffer, 0, read)
            onBytes(sink.channel.size())
        }
    }

    private suspend fun reopen(url: String, sink: FileOutputStream, onBytes: (Long) -> Unit) {
        var current = url
        var failed = 0
        while (!RecordingFollow.finished(stopped) && sink.channel.size() < maxBytes) {
            synchronized(lock) { if (!stopped) lock.wait(RecordingFollow.retryWaitMs(failed)) }
            if (RecordingFollow.finished(stopped)) return
            try {
                response(current).use { copy(it, sink, onBytes) }
                failed = 0
            } catch (exception: IOException) {
                if (exception is RecordingAdmissionDenied) throw exception
                if (RecordingFollow.finished(stopped)) return
                // A forbidden playlist may still be reachable as a plain transport stream.
                val replacement = exception.message
                    ?.takeIf { exception is RecordingCaptureFailure && it.contains("HTTP 403") && failed == 0 }
                    ?.let { transportSibling(current) }
                if (replacement != null) {
                    try {
                        response(replacement).use { copy(it, sink, onBytes) }
                        failed = 0
                        continue
                    } catch (retry: IOException) {
                        if (retry is RecordingAdmissionDenied) throw retry
                    }
                }
                if (sink.channel.size() <= 64L && failed >= 2) throw exception
                failed += 1
            }
        }
    }

    private suspend fun hls(url: String, first: String, sink: FileOutputStream, onBytes: (Long) -> Unit) {
        var current = url
        var body = first
        var redirects = 0
        val seen = HashSet<String>()
        while (!stopped && sink.channel.size() < maxBytes) {
            if (!body.trimStart().startsWith("#EXTM3U")) throw IOException("Invalid HLS playlist")
            if (body.contains("#EXT-X-KEY") || body.contains("#EXT-X-SESSION-KEY")) throw RecordingCaptureFailure("Encrypted HLS is not supported")
            if (body.contains("#EXT-X-MAP") || body.contains("#EXT-X-BYTERANGE")) throw RecordingCaptureFailure("This HLS format is not supported")
            val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
            lines.find { it.startsWith("#EXT-X-STREAM-INF") }?.let {
                redirects += 1
                if (redirects > 4) throw IOException("Invalid HLS variant chain")
                val child = lines.firstOrNull { !it.startsWith("#") } ?: throw IOException("Empty HLS variant")
                current = java.net.URI(current).resolve(child).toString()
            } ?: run {
                lines.forEachIndexed { index, line ->
                    if (line.startsWith("#EXTINF") && !stopped) {
                        val segment = lines.getOrNull(index + 1)?.takeIf { !it.startsWith("#") }
                            ?: throw IOException("Missing HLS segment")
                        val resolved = java.net.URI(current).resolve(segment).toString()
                        if (seen.add(resolved)) {
                            try {
                                response(resolved).use { copy(it, sink, onBytes) }
                            } catch (exception: IOException) {
                                if (exception is RecordingAdmissionDenied) throw exception
                                seen.remove(resolved)
                                if (RecordingFollow.finished(stopped) || sink.channel.size() <= 64L) throw exception
                            }
                        }
                    }
                }
                if (body.contains("#EXT-X-ENDLIST")) {
                    if (RecordingFollow.finished(stopped)) return
                    synchronized(lock) { if (!stopped) lock.wait(RecordingFollow.retryWaitMs(0)) }
                } else synchronized(lock) { if (!stopped) lock.wait(800L) }
            }
            if (stopped) return
            while (true) {
                val reloaded = try {
                    response(current).use { it.body?.string() ?: throw IOException("Empty playlist") }
                } catch (exception: IOException) {
                    if (exception is RecordingAdmissionDenied) throw exception
                    if (RecordingFollow.finished(stopped) || sink.channel.size() <= 64L) throw exception
                    synchronized(lock) { if (!stopped) lock.wait(RecordingFollow.retryWaitMs(1)) }
                    break
                }
                body = reloaded
                break
            }
        }
    }
}

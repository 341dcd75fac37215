/*
 * Gives each playback source its own generation of HTTP calls and cancels the previous generation
 * whenever a new source starts or the owner closes. newSource returns a Call.Factory that tags
 * each request with the generation's Token, the URL first asked for and a routing owner. The
 * shared interceptor rejects requests from retired generations and tracks live calls in active. It
 * caches redirect targets for container files and wraps each response body so that reaching the
 * end, a read failure or a close removes its call. Every read or write of generation and active
 * happens under lock.
 */
package tv.q.player.player

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

class StreamRequestOwner(
    base: OkHttpClient,
    private val trace: (String) -> Unit = {}
) {
    // Guards generation and active, and is taken by the interceptor, the body wrapper, retire and
    // the routing callback.
    private val lock = Any()
    // Maps each in-flight call to its wrapped body, or to null while the call is still waiting for
    // its response, so retire can cancel both kinds.
    private val active = linkedMapOf<Call, ResponseBody?>()
    // Raised by one on each retire; a Token whose generation differs from this value belongs to a
    // retired source.
    private var generation = 0L
    private val client = PlaybackHttp.client(base)
        .newBuilder()
        .addInterceptor { chain ->
            val token = chain.request().tag(Token::class.java)
                ?: throw IOException("Missing playback owner")
            val call = chain.call()
            val kind: String?
            synchronized(lock) {
                // The check and the registration share one lock, so a concurrent retire either
                // rejects this call here or sees it in active and cancels it.
                if (token.generation != generation) throw IOException("Playback source retired")
                active[call] = null
            }
            // Origin keeps the URL the caller asked for before newSource swapped in a cached
            // redirect, so classification and the cache key use the original URL.
            val source = chain.request().tag(Origin::class.java)?.url ?: chain.request().url
            val media = canReuseMediaUrl(source)
            val path = source.encodedPath
            val shape = when {
                media -> "file"
                path.endsWith(".m3u8", true) -> "playlist"
                else -> "other"
            }
            val range = chain.request().header("Range")
            // Only single byte ranges such as "bytes=100-" or "bytes=0-499" are logged as given;
            // anything else, or no header, logs "none".
            kind = if (range != null && Regex("""bytes=[0-9]+-[0-9]*""").matches(range)) range else "none"
            emit("g=${token.generation} open kind=$shape range=$kind resolved=${source != chain.request().url}")
            try {
                val response = chain.proceed(chain.request())
                // A container file such as /v/a.mkv that ends up at another URL is cached under
                // its original, and later requests go straight there; a 401, 403 or 410 drops the
                // entry so the next request starts from the original again.
                if (response.isSuccessful && canReuseMediaUrl(source) && response.request.url != source) {
                    token.resolved[source] = response.request.url
                } else if (response.code in listOf(401, 403, 410)) {
                    token.resolved.remove(source)
                }
                emit("g=${token.generation} response=${response.code} redirected=${response.request.url != source}")
                val body = response.body ?: run {
                    synchronized(lock) { active.remove(call) }
                    return@addInterceptor response
                }
                // The wrapper forwards type and length unchanged and only adds the bookkeeping on
                // read and close.
                val tracked = object : ResponseBody() {
                    private val input = object : ForwardingSource(body.source()) {
                        // A read returning -1 means the body is exhausted, so the call leaves
                        // active; a failed read also closes the underlying body before rethrowing.
                        override fun read(sink: Buffer, byteCount: Long): Long = try {
                            super.read(sink, byteCount).also { read ->
                                if (read == -1L) synchronized(lock) { active.remove(call) }
                            }
                        } catch (e: IOException) {
                            synchronized(lock) { active.remove(call) }
                            body.close()
                            throw e
                        }

                        override fun close() {
                            // Cancelling before closing stops the transfer even if the body has
                            // not been drained; the finally block unregisters the call even when
                            // the close throws.
                            call.cancel()
                            try {
                                super.close()
                            } finally {
                                synchronized(lock) { active.remove(call) }
                                emit("g=${token.generation} bodyClosed canceled=${call.isCanceled()} active=${activeCount()}")
                            }
                        }
                    }.buffer()
                    override fun contentType() = body.contentType()
                    override fun contentLength() = body.contentLength()
                    override fun source(): BufferedSource = input
                }
                // retire may have run during proceed and cleared active, so the tracked body is
                // stored only if the generation still matches and the call is still listed.
                val registered = synchronized(lock) {
                    (token.generation == generation && active.containsKey(call)).also { ok ->
                        if (ok) active[call] = tracked
                    }
                }
                // A source retired during proceed gets no body: the call is cancelled, the wrapper
                // closed, and the caller sees the same error as an early rejection.
                if (!registered) {
                    call.cancel()
                    tracked.close()
                    throw IOException("Playback source retired")
                }
                response.newBuilder().body(tracked).build()
            } catch (e: Exception) {
                synchronized(lock) { active.remove(call) }
                throw e
            }
        }
        .let { PlaylistRouting.innermost(it) }
        .build()

    // Failures of the trace callback are swallowed so they never affect request handling.
    private fun emit(message: String) {
        runCatching { trace(message) }
    }
    private class Origin(val url: HttpUrl)
    // One Token per newSource call; all calls from that factory share resolved, which is a
    // concurrent map because interceptor threads write it in parallel.
    private class Token(val generation: Long) {
        val resolved = ConcurrentHashMap<HttpUrl, HttpUrl>()
        /**
         * Set in newSource right after construction, before the factory can issue any request.
         */
        lateinit var routing: PlaylistRouting.Owner
    }

    // Looks only at the text after the last dot of the encoded path, lowercased, so "/v/Movie.MKV"
    // matches and "/live/index.m3u8" does not.
    private fun canReuseMediaUrl(url: HttpUrl): Boolean {
        val container = url.encodedPath.substringAfterLast('.').lowercase()
        return container in setOf("mkv", "mp4", "m4v", "mov", "webm", "avi", "mpg", "mpeg")
    }

    // Retiring first means only the newest factory's calls can pass the interceptor; calls from
    // older factories fail there.
    fun newSource(playlistId: String? = null): Call.Factory {
        val next = retire()
        val token = Token(next)
        // acceptUpdates runs under lock only while this token is current, so a retired source can
        // never apply routing updates and gets false instead.
        token.routing = PlaylistRouting.Owner(playlistId) { acceptUpdates ->
            synchronized(lock) {
                if (token.generation != generation) {
                    false
                } else {
                    acceptUpdates()
                    true
                }
            }
        }
        return Call.Factory { request ->
            val target = token.resolved[request.url] ?: request.url
            val builder = request.newBuilder().url(target)
                .tag(PlaylistRouting.Owner::class.java, token.routing)
                .tag(Token::class.java, token)
                .tag(Origin::class.java, Origin(request.url))
            // When a cached redirect changes scheme, host or port, Authorization and Cookie are
            // dropped so they are not sent to the other origin.
            if (target.host != request.url.host || target.port != request.url.port || target.scheme != request.url.scheme) {
                builder.removeHeader("Authorization").removeHeader("Cookie")
            }
            client.newCall(builder.build())
        }
    }

    // Retires the current generation without starting a new one, so every factory handed out so
    // far stops working.
    fun close() {
        retire()
    }

    // Under the lock it advances the generation and takes a snapshot; outside it every call is
    // cancelled before any body is closed, and close errors are swallowed so the rest are still
    // processed.
    private fun retire(): Long {
        val cancel: List<Pair<Call, ResponseBody?>>
        val next: Long
        synchronized(lock) {
            next = generation + 1
            generation = next
            cancel = active.entries.map { it.toPair() }
            active.clear()
        }
        // Entries with a null body are only cancelled; their interceptor then finds the call gone
        // from active and rejects it.
        cancel.forEach { it.first.cancel() }
        cancel.forEach { runCatching { it.second?.close() } }
        emit("g=$next retired=${cancel.size}")
        return next
    }

    internal fun activeCount() = synchronized(lock) { active.size }
}

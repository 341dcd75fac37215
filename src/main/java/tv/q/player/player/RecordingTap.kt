/*
 * Records stream media into a file by copying the bytes the player already reads through OkHttp,
 * without issuing any request of its own. The interceptor notes redirects and wraps each response
 * in CopyingBody. CopyingBody parses playlists into the shared references graph and hands media
 * chunks to write() only while a recording is open and the URL is reachable from the eligible
 * stream. A recording runs prepare, then claim, then writes during reads, then finish. All shared
 * state is guarded by lock.
 */
package tv.q.player.player

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlin.jvm.Volatile
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

/**
 * Copies media bytes into a recording file as the intercepted responses are read.
 * It never opens a second request; only the response already being served is copied.
 */
object RecordingTap {
    /**
     * Guards sink, eligible, references and the byte count.
     */
    private val lock = Any()
    private var sink: FileOutputStream? = null
    /**
     * Read without the lock in CopyingBody.read as a cheap early check before locking.
     */
    @Volatile private var copying = false
    @Volatile var failed = false; private set
    @Volatile var bytes = 0L; private set
    val interceptor = Interceptor { chain ->
        val source = chain.request().url.toString()
        val response = chain.proceed(chain.request())
        val current = response.request.url.toString()
        // The original URL's key now points only at the final URL, so owns can follow the
        // redirect.
        if (source != current) synchronized(lock) { references[streamKey(source)] = setOf(streamKey(current)) }
        tee(response)
    }

    /**
     * Follows redirect and playlist references from [root] for up to eight generations,
     * looking for [url].
     */
    private fun owns(root: String?, url: String): Boolean {
        if (root == null) return false
        var frontier = setOf(streamKey(root)); val seen = mutableSetOf<String>()
        // A master playlist leading to a variant and then a segment takes two generations.
        repeat(8) {
            if (streamKey(url) in frontier) return true
            // seen stops cycles from being expanded twice. Callers must hold lock because
            // references is read here.
            frontier = frontier.flatMap { key -> if (seen.add(key)) references[key] ?: emptySet() else emptySet() }.toSet()
        }
        return false
    }

    fun canAttach(requested: String, playing: String?): Boolean = synchronized(lock) {
        // Playing must be reachable from requested, and requested from the eligible stream.
        playing?.isNotBlank() == true && owns(requested, playing) && owns(eligible, requested)
    }
    private var eligible: String? = null

    /** Compares both URLs by their [streamKey]; blank URLs never match. */
    fun sameStream(requested: String, playing: String?): Boolean {
        if (requested.isBlank() || playing.isNullOrBlank()) return false
        return streamKey(requested) == streamKey(playing)
    }

    /**
     * Uses insertion order, so the earliest-added key is evicted once there are more than 64
     * entries.
     */
    private val references = object : LinkedHashMap<String, Set<String>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Set<String>>?) = size > 64
    }

    /**
     * Marks [requested] as eligible for recording when allowed, no recording is open
     * and it is the same stream as [playing]; otherwise clears the eligible stream.
     */
    fun prepare(requested: String, playing: String?, allowed: Boolean) = synchronized(lock) {
        // The eligible stream is only set when no recording is open.
        eligible = if (allowed && sink == null && sameStream(requested, playing)) requested else null
    }

    fun claim(requested: String, file: File): Boolean = synchronized(lock) {
        // Only the stream marked by prepare can be claimed, and only once until finish.
        if (sink != null || !sameStream(requested, eligible)) return false
        file.parentFile?.mkdirs()
        // Counters and the failure flag reset for each new recording.
        sink = FileOutputStream(file); bytes = 0; failed = false; copying = true; true
    }

    fun accepting(): Boolean = synchronized(lock) { sink != null }
    fun write(data: ByteArray, offset: Int, length: Int) {
        // After a failed write, later chunks are dropped until the next claim.
        if (length <= 0 || failed) return
        synchronized(lock) {
            val out = sink ?: return
            try { out.write(data, offset, length); bytes += length } catch (e: Exception) { failed = true }
        }
    }
    fun finish(): Long = synchronized(lock) {
        // Clearing sink and eligible first stops any read in flight from copying more bytes.
        copying = false; val out = sink; sink = null
        eligible = null
        if (out != null) try {
            // Flush and fd.sync push data to disk. Any error sets failed, but close still runs.
            try { out.flush(); out.fd.sync() } catch (e: Exception) { failed = true }
        } finally {
            try { out.close() } catch (e: Exception) { failed = true }
        }
        bytes
    }

    /** Do not record playlists/metadata as though they were media. */
    fun shouldCopy(contentType: String?): Boolean {
        // A missing type becomes empty and is copied.
        val type = contentType.orEmpty().lowercase()
        if (type.contains("mpegurl") || type.contains("m3u") || type.contains("json") ||
            type.contains("xml") || type.contains("html") || type.startsWith("image/") ||
            type.startsWith("text/")) return false
        // For example, application/octet-stream is copied but application/vnd.apple.mpegurl is
        // not.
        return type.isBlank() || type.startsWith("video/") || type.contains("mp2t") || type.contains("octet-stream")
    }

    /** Media is confirmed by a video or MPEG-TS type, or by an MPEG-TS sync byte (0x47) first. */
    fun confirmedMedia(contentType: String?, first: Int): Boolean = shouldCopy(contentType) && run {
        val type = contentType.orEmpty().lowercase()
        // With octet-stream, a first byte of 0x47 confirms media and any other byte does not.
        type.startsWith("video/") || type.contains("mp2t") || first == 0x47
    }

    internal fun tee(response: Response): Response {
        val body = response.body ?: return response
        val type = body.contentType()?.toString()
        val source = response.request.url.toString()
        // Playlists are wrapped even though shouldCopy rejects them, so their entries can be
        // parsed.
        val playlist = type.orEmpty().contains("mpegurl", true) ||
            response.request.url.encodedPath.endsWith(".m3u8", true)
        if (!playlist && !shouldCopy(type)) return response
        return response.newBuilder().body(CopyingBody(body, type, source, playlist)).build()
    }

    /** Drops the fragment and any .m3u8/.ts suffix from the path; the query is kept. */
    private fun streamKey(value: String): String {
        val raw = value.substringBefore('#')
        val path = raw.substringBefore('?').removeSuffix(".m3u8").removeSuffix(".M3U8")
            .removeSuffix(".ts").removeSuffix(".TS")
        val query = raw.substringAfter('?', "").takeIf { '?' in raw }?.let { "?$it" }.orEmpty()
        return path + query
    }

    private class CopyingBody(
        private val upstream: ResponseBody,
        private val type: String?,
        private val url: String,
        private val playlist: Boolean,
    ) : ResponseBody() {
        private val source by lazy {
            // For declared video or MPEG-TS types, copying starts at once. Otherwise the first
            // byte of each chunk is tested until one passes.
            var started = type.orEmpty().lowercase().let { it.startsWith("video/") || "mp2t" in it }
            var manifest = if (playlist) Buffer() else null; var manifestFull = false
            object : ForwardingSource(upstream.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val before = sink.size
                val read = super.read(sink, byteCount)
                // Playlists are kept (up to 128 KiB) and their entries recorded as references.
                manifest?.let { playlist ->
                    if (read > 0 && !manifestFull) if (playlist.size + read <= 128 * 1024) sink.copyTo(playlist, before, read) else { manifestFull = true; playlist.clear() }
                    // Parses at EOF or once the declared length is buffered. A later EOF then
                    // finds an empty buffer that fails the #EXTM3U check, so the map is not
                    // overwritten.
                    if (!manifestFull && (read == -1L || upstream.contentLength() >= 0 && playlist.size == upstream.contentLength())) {
                        val text = playlist.readUtf8()
                        if (text.trimStart().startsWith("#EXTM3U")) {
                            // Relative entries are resolved against the playlist URL. At most 512
                            // are kept, and only http or https ones.
                            val base = URI(url); val next = text.lineSequence().map(String::trim)
                                .filter { it.isNotEmpty() && !it.startsWith('#') }.take(512)
                                .mapNotNull { runCatching { base.resolve(it).toString() }.getOrNull() }
                                .filter { it.startsWith("http://") || it.startsWith("https://") }
                                .map { streamKey(it) }.toSet()
                            synchronized(lock) { references[streamKey(url)] = next }
                        }
                    }
                    // Playlist bytes are never written to the recording.
                    return read
                }
                if (read > 0 && copying && !failed) synchronized(lock) {
                    // The check is repeated under the lock because finish may have closed the sink
                    // meanwhile.
                    if (sink() && owns(eligible, url)) {
                        val copy = Buffer(); sink.copyTo(copy, before, read); val data = copy.readByteArray()
                        if (!started) started = confirmedMedia(type, data[0].toInt() and 0xff)
                        if (started) write(data, 0, data.size)
                    }
                }
                return read
            }
            }.buffer()
        }

        /**
         * Reads the outer sink, so it is only meaningful while lock is held.
         */
        fun sink() = RecordingTap.sink != null
        override fun contentType() = upstream.contentType()
        override fun contentLength() = upstream.contentLength()
        override fun source() = source
    }
}

/*
 * Checks RecordingCapture, which copies a stream URL into one file, reports the running byte count
 * to a callback that may call stop, and returns the bytes written. One server plays three roles. A
 * short TS body ends after six bytes, so each end looks like a dropped stream. A held stream sends
 * 1 100 000 bytes and then stalls. An HLS playlist lists two segments and becomes encrypted once
 * key is set.
 */
package tv.q.player.player

import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RecordingCaptureTest {
    private val out = File.createTempFile("capture", ".ts")
    private val segments = mapOf("/hls/a.ts" to "AAAA", "/hls/b.ts" to "BBBB")
    /**
     * Empty by default, and the HLS test puts an EXT-X-KEY line here to make the playlist
     * encrypted.
     */
    private var key = ""
    private val held = ByteArray(1_100_000) { 'T'.code.toByte() }
    private val server = TestServer { exchange ->
        val path = exchange.requestURI.path
        when {
            path.endsWith(".m3u8") -> TestServer.reply(
                exchange, 200,
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n$key#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n#EXT-X-ENDLIST\n".toByteArray(),
                "application/vnd.apple.mpegurl",
            )
            // Each segment returns a four-byte body, so one complete copy reads AAAABBBB.
            path in segments -> TestServer.reply(exchange, 200, segments.getValue(path).toByteArray())
            // A live stream that sends what it has, then waits for more.
            path == "/held.ts" -> {
                // A length of 0 means a chunked body, so the client cannot tell where it ends and
                // keeps waiting after the flush.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(held)
                exchange.responseBody.flush()
                // Holds the connection open for 2 s with no further data, the way a live stream
                // waits for its next chunk.
                Thread.sleep(2_000)
            }
            else -> TestServer.reply(exchange, 200, "TSDATA".toByteArray())
        }
    }

    @After
    fun stop() { server.close(); out.delete() }

    /**
     * Stops the capture from inside the progress callback once at least until bytes have been
     * written.
     */
    private fun record(url: String, until: Long): Long = runBlocking {
        val capture = RecordingCapture(OkHttpClient())
        capture.capture(url, out) { bytes -> if (bytes >= until) capture.stop() }
    }

    @Test
    fun aDroppedStreamIsReopenedIntoTheSameFile() {
        // Each plain response is the 6 bytes TSDATA, so reaching 12 takes exactly two opens, both
        // appended to out.
        assertEquals(12L, record("${server.base}/live/u/p/7.ts", 12))
        assertEquals("TSDATATSDATA", out.readText())
        assertEquals(2, server.paths.size)
    }

    @Test
    fun stoppingWhileTheFirstPassWaitsForDataKeepsWhatWasCopied() {
        val capture = RecordingCapture(OkHttpClient())
        val size = runBlocking {
            capture.capture("${server.base}/held.ts", out) { bytes ->
                if (bytes >= held.size) thread { Thread.sleep(200); capture.stop() }
            }
        }
        // Stopping during the wait still returns every byte already copied.
        assertEquals(held.size.toLong(), size)
    }

    @Test
    fun hlsSegmentsAreCopiedOnceEachAndEncryptedHlsIsRefused() {
        // 8 bytes is both segments once each, so fetching a segment twice would show up as extra
        // bytes in the file.
        assertEquals(8L, record("${server.base}/hls/index.m3u8", 8))
        assertArrayEquals("AAAABBBB".toByteArray(), out.readBytes())

        key = "#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n"
        val refused = assertThrows(RecordingCaptureFailure::class.java) { record("${server.base}/hls/index.m3u8", 8) }
        assertEquals("Encrypted HLS is not supported", refused.message)
    }
}

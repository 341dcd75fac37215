/*
 * The one held VOD download line. arm opens a single HTTP request for the whole file and copies it
 * into a temporary file on a background thread; openHeld and readHeld serve any position from the
 * part already written, waiting while the line is still behind the requested position. Arming
 * again drops the previous line and its file.
 */
package tv.q.player.player

import androidx.media3.common.C
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal object VodLine {
    private val lock = Object()
    private val client = OkHttpClient()
    private var call: Call? = null
    private var file: File? = null
    private var opened = false
    private var length = C.LENGTH_UNSET.toLong()
    private var written = 0L
    private var finished = false
    private var failure: IOException? = null

    /** The URL of the held line, or null when nothing is held. */
    fun heldUrl(): String? = synchronized(lock) { call?.request()?.url?.toString() }

    fun arm(url: String) {
        synchronized(lock) {
            call?.cancel()
            file?.delete()
            val target = File.createTempFile("vod-line-", ".part")
            val next = client.newCall(Request.Builder().url(url).header("User-Agent", PlaybackHttp.USER_AGENT).build())
            call = next; file = target
            opened = false; length = C.LENGTH_UNSET.toLong(); written = 0L; finished = false; failure = null
            thread(name = "vod-line", isDaemon = true) { download(next, target) }
        }
    }

    private fun download(line: Call, target: File) {
        try {
            line.execute().use { response ->
                if (!response.isSuccessful) throw IOException("VOD line returned HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty VOD line")
                synchronized(lock) {
                    if (call !== line) return
                    opened = true; length = body.contentLength(); lock.notifyAll()
                }
                val input = body.byteStream()
                val buffer = ByteArray(64 shl 10)
                FileOutputStream(target).use { out ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        synchronized(lock) {
                            if (call !== line) return
                            written += read; lock.notifyAll()
                        }
                    }
                }
            }
            synchronized(lock) { if (call === line) { finished = true; lock.notifyAll() } }
        } catch (e: IOException) {
            synchronized(lock) { if (call === line) { failure = e; finished = true; lock.notifyAll() } }
        }
    }

    /** Bytes left from [position], or C.LENGTH_UNSET when the server gave no length. */
    fun openHeld(position: Long): Long = synchronized(lock) {
        while (!opened && !finished) lock.wait()
        if (!opened) throw failure ?: IOException("VOD line closed")
        if (length == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else (length - position).coerceAtLeast(0L)
    }

    /** Reads from the written part at [position], or C.RESULT_END_OF_INPUT once the file ends there. */
    fun readHeld(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val (source, count) = synchronized(lock) {
            while (written <= position && !finished) lock.wait()
            if (position >= written) {
                failure?.let { throw it }
                return C.RESULT_END_OF_INPUT
            }
            file to minOf(length.toLong(), written - position).toInt()
        }
        return RandomAccessFile(source ?: return C.RESULT_END_OF_INPUT, "r").use {
            it.seek(position)
            it.read(buffer, offset, count)
        }
    }
}

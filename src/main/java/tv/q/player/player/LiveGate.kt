/*
 * Wraps data sources so that every opened source is registered under a key, and opening a playlist
 * first closes sources with other keys. A playlist request's key comes from LiveTune.streamKey;
 * any other request takes PlaybackHttp.allowedKey, or empty if that is null. The closeExcept
 * method closes stale sources outside the lock. It then waits on the lock, for up to 1.5 s, until
 * no entry with another key remains; close wakes it through notifyAll.
 */
package tv.q.player.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Oynatma isteği öncesinde eski akış bağlantısını kesmek.
 */
object LiveGate {
    private val lock = Object()
    private val open = mutableListOf<Held>()

    fun factory(base: DataSource.Factory): DataSource.Factory = Factory(base)

    fun closeExcept(key: String) {
        val stale = synchronized(lock) {
            // Keys compare ignoring case; the matching sources are copied out under the lock and
            // closed after it is released, with close failures swallowed.
            open.filter { !it.key.equals(key, ignoreCase = true) }.map { it.source }
        }
        stale.forEach { runCatching { it.close() } }
        val deadline = System.currentTimeMillis() + 1500
        synchronized(lock) {
            while (open.any { !it.key.equals(key, ignoreCase = true) }) {
                if (System.currentTimeMillis() >= deadline) break
                // The wait releases the lock and rechecks every 40 ms or on notify; the deadline
                // ends the loop even if a source never closes.
                lock.wait(40)
            }
        }
    }

    private class Held(val source: DataSource, val key: String)

    private class Factory(private val base: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = GateSource(base.createDataSource())
    }

    private class GateSource(private val inner: DataSource) : DataSource {
        private var tracked = false
        private var key: String = ""

        override fun addTransferListener(transferListener: TransferListener) =
            inner.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            val url = dataSpec.uri.toString()
            key = if (LiveTune.isPlaylist(url)) {
                LiveTune.streamKey(url)
            } else {
                PlaybackHttp.allowedKey.orEmpty()
            }
            // Only playlists with a non-blank key close other sources, and this source is
            // registered afterwards, so its own call never closes it.
            if (LiveTune.isPlaylist(url) && key.isNotBlank()) closeExcept(key)
            synchronized(lock) {
                open.add(Held(this, key))
                tracked = true
            }
            return inner.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            inner.read(buffer, offset, length)

        override fun getUri(): Uri? = inner.getUri()
        override fun getResponseHeaders(): Map<String, List<String>> = inner.responseHeaders

        override fun close() {
            runCatching { inner.close() }
            synchronized(lock) {
                // Removal is by identity, and the tracked check skips sources that were never
                // opened.
                if (tracked) open.removeAll { it.source === this }
                tracked = false
                lock.notifyAll()
            }
        }
    }
}

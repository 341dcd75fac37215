/*
 * Routes each open to VodLine when VodLinePlan accepts the URL, or to the wrapped fallback
 * otherwise, and remembers the choice for later reads, getUri and close. For lined reads it tracks
 * the absolute position itself and reports transfer events to BaseDataSource.
 */
package tv.q.player.player

import android.net.Uri
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

// Serves non-playlist URLs from VodLine and passes everything else to the fallback source.
internal class VodLineSource(
    private val fallback: DataSource
) : BaseDataSource(true) {
    private var lined = false
    private var position = 0L
    private var spec: DataSpec? = null

    override fun open(dataSpec: DataSpec): Long {
        val url = dataSpec.uri.toString()
        return if (VodLinePlan.canHold(url)) {
            // The line is armed when nothing is held (no held URL) or the held line is another
            // stream, so a line already held for this stream is reused rather than armed again.
            if (VodLinePlan.opensHttp(VodLine.heldUrl(), url)) VodLine.arm(url)
            lined = true
            spec = dataSpec
            position = dataSpec.position
            transferInitializing(dataSpec)
            // The length returned to the player is whatever openHeld reports for the requested
            // start position.
            val opened = VodLine.openHeld(dataSpec.position)
            transferStarted(dataSpec)
            opened
        } else {
            lined = false
            fallback.open(dataSpec)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!lined) return fallback.read(buffer, offset, length)
        val read = VodLine.readHeld(position, buffer, offset, length)
        // Only positive counts move position, so the next readHeld continues exactly after the
        // bytes already delivered.
        if (read > 0) {
            position += read
            bytesTransferred(read)
        }
        return read
    }

    override fun getUri(): Uri? = if (lined) spec?.uri else fallback.uri

    override fun close() {
        if (!lined) {
            runCatching { fallback.close() }
            return
        }
        // transferEnded is reported only after a lined open, matching its transferStarted.
        if (spec != null) transferEnded()
        spec = null
        lined = false
    }
}

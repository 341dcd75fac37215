/*
 * Saves the recording index in one step: the full text goes into a temporary file, is synced to
 * storage, and the move onto the real index is left to the rename the caller supplies.
 */
package tv.q.player.player

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object RecordingIndex {
    /** Writes [text] to a synced temporary file next to [index], then lets [rename] move it into place. */
    @Throws(IOException::class)
    fun replace(index: File, text: String, rename: (File, File) -> Unit) {
        // Created in the index's own directory, so the finished copy sits beside its target.
        val temporary = File.createTempFile(".record-index-", ".tmp", index.parentFile)
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
                stream.flush()
                // Syncs before the rename so that the index is only replaced by bytes already
                // written to the device.
                stream.fd.sync()
            }
            try {
                rename(temporary, index)
            } catch (_: Exception) {
                // Any failure from rename, whatever its type, reaches the caller as this single
                // IOException.
                throw IOException("Recording index could not be saved")
            }
        } finally {
            // Runs on every path, so a failed write or rename leaves no temporary file behind.
            temporary.delete()
        }
    }
}

/*
 * Returns one random identifier per installation, creating it on first use.
 */
package tv.q.player.account

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.text.Charsets

/** Stable per-installation identifier, created once under a file lock. */
object InstallationIdentity {
    @Synchronized
    fun loadOrCreate(filesDir: File): String {
        RandomAccessFile(File(filesDir, "qplayer-installation.lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                val file = File(filesDir, "qplayer-installation.id")
                if (file.exists()) {
                    // Stored text must match exactly, with no trailing newline, and a bad file
                    // throws instead of being replaced.
                    return file.readText(Charsets.UTF_8).takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,128}")) }
                        ?: error("installation_identity_invalid")
                }
                val token = UUID.randomUUID().toString()
                val pending = File(filesDir, "qplayer-installation.id.pending")
                try {
                    FileOutputStream(pending).use { output ->
                        output.write(token.toByteArray(Charsets.UTF_8))
                        output.fd.sync()
                    }
                    // Syncing a side file and then renaming it means the id file never holds a
                    // partial token.
                    check(pending.renameTo(file)) { "installation_identity_write_failed" }
                } finally {
                    pending.delete()
                }
                return token
            }
        }
    }
}

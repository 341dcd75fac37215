/*
 * Resolves the recording directory and reads its free and total bytes through StatFs; if the path
 * cannot be opened, both values come back null instead of throwing.
 */
package tv.q.player.ui.recordings

import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.State
import tv.q.player.player.RecordPath

/**
 * Free and total space on the filesystem that holds [recordDir]. A blank directory is
 * passed on as null, so [RecordPath] picks its default location.
 */
suspend fun measureStorage(context: Context, recordDir: State<String>): Pair<Long?, Long?> {
    val dir = RecordPath.resolve(context, recordDir.value.ifBlank { null })
    val stat = runCatching { StatFs(dir.absolutePath) }.getOrNull() ?: return null to null
    // A total of zero is treated as unknown (null), while zero free bytes is kept, because a full
    // disk is still a valid reading.
    val total = runCatching { stat.totalBytes }.getOrNull()?.takeIf { it > 0 }
    val free = runCatching { stat.availableBytes }.getOrNull()?.takeIf { it >= 0 }
    return free to total
}

/*
 * Puts the file a running capture writes into its folder's recordings index, so it is listed while
 * it grows. lastIndexed holds the monotonic time of the last write.
 */
package tv.q.player.player

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Writes the index entry at most every 10 s, and always when [final]; the write runs on IO in [scope]. */
internal fun publish(
    lastIndexed: Ref.LongRef,
    scope: CoroutineScope,
    service: RecordService,
    id: String,
    status: Ref.ObjectRef<RecordingStatus>,
    channelId: String,
    target: File,
    fileStarted: Long,
    title: String,
    bytes: Long,
    final: Boolean,
) {
    val now = System.nanoTime()
    if (!final && lastIndexed.element != 0L && now - lastIndexed.element < 10_000_000_000L) return
    lastIndexed.element = now
    val current = status.element
    val entry = RecordingFile(
        id, title, channelId, target.absolutePath, fileStarted, bytes,
        if (final) System.currentTimeMillis() else 0L,
        current.sourceId, current.channelName, current.programmeTitle,
    )
    // A failed write has already set the manager's message; the capture goes on.
    scope.launch(Dispatchers.IO) { runCatching { service.manager.add(entry) } }
}

/*
 * Runs one capture of a stream into a file, passing byte counts to the recording manager and to
 * publish. The Ref holders are state shared with the caller: status is read, lastPublished and
 * lastIndexed carry timing across callbacks, and admissionDenied records why admission was lost.
 * Cancellation is rethrown so the coroutine still ends as cancelled, while lost admission and any
 * other exception both return -1.
 */
package tv.q.player.player

import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun captureRecording(
    capture: RecordingCapture,
    url: String,
    target: File,
    admissionDenied: Ref.ObjectRef<String?>,
    service: RecordService,
    lastPublished: Ref.LongRef,
    status: Ref.ObjectRef<RecordingStatus>,
    title: String,
    stopAt: Long,
    lastIndexed: Ref.LongRef,
    scope: CoroutineScope,
    id: String,
    channelId: String,
    fileStarted: Long,
): Long = try {
    capture.capture(url, target, { bytes ->
        val phase = if (service.stopRequested) RecordingPhase.Stopping else RecordingPhase.Writing
        // Monotonic nanoseconds keep the one-second throttle unaffected by wall-clock changes.
        val now = System.nanoTime()
        // Publish at most once a second unless the phase changed.
        if (lastPublished.element != 0L && now - lastPublished.element < 1_000_000_000L &&
            service.manager.active.value?.phase == phase
        ) return@capture
        // Zero means nothing published yet, so the first callback always passes. With the last
        // publish at t, a callback at t+0.4 s in the same phase is dropped. A switch from Writing
        // to Stopping is published at once.
        lastPublished.element = now

        val current = status.element
        service.manager.setActive(current.copy(bytesWritten = bytes, phase = phase))
        // Once a stop is requested, the "recording until" text is left unchanged.
        if (!service.stopRequested) {
            service.manager.setMessage(
                "Recording $title until ${
                    java.text.SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(stopAt))
                }",
            )
        }
        publish(
            lastIndexed,
            scope,
            service,
            id,
            status,
            channelId,
            target,
            fileStarted,
            title,
            bytes,
            false,
        )
    })
} catch (cause: CancellationException) {
    throw cause
} catch (denied: RecordingAdmissionDenied) {
    // Admission lost mid-capture: remember why so the kept file can say so.
    admissionDenied.element = denied.message
    -1L
} catch (e: Exception) {
    // Any other capture failure yields -1.
    -1L
}

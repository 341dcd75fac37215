/*
 * Saves a captured file through the service, attaching a partial-recording note only when
 * admission was denied.
 */
package tv.q.player.player

import java.io.File

internal fun keepCapturedRecording(
    service: RecordService,
    kept: File,
    title: String,
    channelId: String,
    admissionDenied: String?,
) {
    service.keepCaptured(
        kept,
        title,
        channelId,
        admissionDenied?.let { "Recording stopped — $it · partial recording saved" },
    )
}

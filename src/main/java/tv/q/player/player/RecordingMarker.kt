/*
 * Picks the guide label for a programme slot. "Saved" is chosen when a finished file overlaps the
 * slot. A status word is chosen when the active recording matches the slot's source and channel
 * and the slot is airing at nowMs.
 */
package tv.q.player.player

internal object RecordingMarker {
    fun savedLabel(
        files: List<RecordingFile>,
        sourceId: String,
        channelId: String,
        startMs: Long,
        endMs: Long,
    ): String? =
        "Saved".takeIf {
            // Ranges are treated as half-open: a file from 100 to 200 counts for a slot from 150
            // to 300 but not for one from 200 to 300. Files of 64 bytes or less, and files whose
            // end does not come after their start, never count.
            files.any {
                it.sourceId == sourceId && it.channelId == channelId &&
                    it.sizeBytes > 64L && it.endedAt > it.startedAt &&
                    it.startedAt < endMs && it.endedAt > startMs
            }
        }

    fun label(
        active: RecordingStatus?,
        sourceId: String,
        channelId: String,
        startMs: Long,
        endMs: Long,
        nowMs: Long,
    ): String? {
        // The slot must contain nowMs, start inclusive and end exclusive, and the recording must
        // have started before the slot ends.
        if (active == null || active.channelId != channelId || active.sourceId != sourceId ||
            nowMs !in startMs until endMs || active.startedAt >= endMs
        ) return null
        return when (active.phase) {
            RecordingPhase.Starting -> "Starting"
            // A Writing phase with no bytes yet still shows as Starting.
            RecordingPhase.Writing -> if (active.bytesWritten > 0) "REC" else "Starting"
            RecordingPhase.Stopping -> "Saving"
        }
    }
}

package tv.q.player.player

import kotlinx.coroutines.delay

/** Waits for the absolute stop time, then ends the capture. */
internal suspend fun awaitCaptureStop(stopAt: Long, service: RecordService) {
    // A stop time already past gives zero delay, so capture stops at once.
    delay((stopAt - System.currentTimeMillis()).coerceAtLeast(0))
    service.stopCapture()
}

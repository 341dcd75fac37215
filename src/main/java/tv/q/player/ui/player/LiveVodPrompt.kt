/*
 * Rules for offering a prompt. mayOffer needs a match and a non-blank key that has not been
 * dismissed. ready needs playback running for at least DELAY_MS. autoDismiss waits TIMEOUT_MS,
 * then calls back.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.delay

object LiveVodPrompt {
    /** Playback time before the prompt may be offered. */
    const val DELAY_MS = 10_000L
    const val TIMEOUT_MS = 30_000L

    fun mayOffer(
        key: String,
        dismissed: Set<String>,
        matchAvailable: Boolean,
    ): Boolean = matchAvailable && key.isNotBlank() && key !in dismissed

    fun ready(
        watchedMs: Long,
        playing: Boolean,
    ): Boolean = playing && watchedMs >= DELAY_MS

    /**
     * Calls [onDismiss] once [TIMEOUT_MS] has passed.
     */
    suspend fun autoDismiss(onDismiss: () -> Unit) {
        delay(TIMEOUT_MS)
        onDismiss()
    }
}

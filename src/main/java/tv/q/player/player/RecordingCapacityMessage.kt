/*
 * Clears the refusal message once current is below previous; other messages, or counts that did
 * not drop, pass through.
 */
package tv.q.player.player

import kotlin.text.Regex

internal object RecordingCapacityMessage {
    private val refusal = Regex(
        "^All [0-9]+ connection lines are in use — close a screen before recording$",
    )

    fun afterScreenChange(
        message: String?,
        previous: Int,
        current: Int,
    ): String? = if (current < previous && message?.matches(refusal) == true) {
        null
    } else {
        message
    }
}

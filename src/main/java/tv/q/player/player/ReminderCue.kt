/*
 * Hands a reminder opened from an alarm to the root screen. MainActivity offers it; the root screen
 * watches pending and takes it, so each reminder is acted on once.
 */
package tv.q.player.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

object ReminderCue {
    private val _pending = MutableStateFlow<ProgrammeReminder?>(null)
    val pending: StateFlow<ProgrammeReminder?> = _pending.asStateFlow()

    /** A newer reminder replaces one not yet taken. */
    fun offer(reminder: ProgrammeReminder) { _pending.value = reminder }

    fun take(): ProgrammeReminder? = _pending.getAndUpdate { null }
}

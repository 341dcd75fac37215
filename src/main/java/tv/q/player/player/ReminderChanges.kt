/*
 * Counts successful reminder store writes, so screens can recompute their reminder lists.
 */
package tv.q.player.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ReminderChanges {
    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes.asStateFlow()

    fun changed() { _changes.update { it + 1 } }
}

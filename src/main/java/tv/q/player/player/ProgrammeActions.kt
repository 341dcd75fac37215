/*
 * Works out which actions a programme offers and the message shown when the playlist's line budget
 * does not allow recording or a second screen.
 */
package tv.q.player.player

import tv.q.player.data.model.LineBudget

object ProgrammeActions {
    fun choices(
        isNow: Boolean,
        isFuture: Boolean,
        lines: Int,
        watching: Boolean,
        recording: Boolean,
    ): ProgrammeChoices {
        // An ongoing recording keeps record available even when the budget alone would refuse it.
        val canRecord = recording ||
            LineBudget.canRecordWhileWatching(lines, watching)
        return ProgrammeChoices(
            // Current and past programmes can be watched; future ones can only be reminded.
            watch = isNow || !isFuture,
            record = canRecord,
            remind = isFuture,
            recordBlocked = if (canRecord) null
                else "This playlist is ${LineBudget.effectiveLines(lines)} line — stop watching to record",
            multiBlocked = if (LineBudget.maxScreens(lines) <= 0)
                "This playlist is 1 line — cannot open a second screen" else null,
        )
    }
}

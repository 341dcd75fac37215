/*
 * Builds a time-range label with elapsed and remaining minutes, plus progress, for the programme
 * airing now.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Programme
import tv.q.player.ui.clock.QClock

/**
 * Timing label and progress for a programme that is on air at [nowMs];
 * null when there is no programme or it is not currently running.
 */
internal object HomeProgrammeTime {
    fun of(programme: Programme?, nowMs: Long): HomeProgrammeTiming? {
        if (programme == null || programme.endMs <= programme.startMs) return null
        // The end time is exclusive, so a programme is off air at its end instant.
        if (nowMs < programme.startMs || nowMs >= programme.endMs) return null
        val elapsed = (nowMs - programme.startMs) / 60_000L
        // Elapsed rounds down and remaining rounds up; 90 seconds into a 30-minute show gives 1
        // elapsed and 29 left.
        val remaining = (programme.endMs - nowMs + 59_999L) / 60_000L
        return HomeProgrammeTiming(
            label = "${QClock.hm(programme.startMs)} \u2013 ${QClock.hm(programme.endMs)}" +
                "   \u00b7   $elapsed min elapsed \u00b7 $remaining min left",
            progress = programme.progress(nowMs),
        )
    }
}

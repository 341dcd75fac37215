/*
 * Counts a sleep timer down one second at a time, publishing the seconds left to the UI state,
 * then clears intended playback and flags the timer finished.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.delay

suspend fun PlayerViewModel.startSleepCountdown(minutes: Int) {
    // Example: 2 minutes starts at 120 seconds; zero or negative minutes skip the loop and finish
    // at once.
    var severity = minutes * 60
    while (severity > 0) {
        _ui.value = _ui.value.copy(sleepLeftSec = severity)
        delay(1_000)
        severity--
    }

    session.playingIntent = false
    _ui.value = _ui.value.copy(sleepFinished = true, sleepLeftSec = 0)
}

/*
 * Waits four seconds, then clears the guide-update entry stored under the given id.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.delay

internal suspend fun QRepository.clearEpgUpdateAfterDelay(id: Long) {
    delay(4_000)
    epgUpdates.clear(id)
}

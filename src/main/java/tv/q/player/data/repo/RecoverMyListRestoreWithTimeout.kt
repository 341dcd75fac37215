/*
 * Finishes a pending My List restore while holding the playlist lock and a stable profile.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.withTimeout
import tv.q.player.data.local.MyListRestoreIntentEntity

private suspend fun QRepository.recoverMyListRestoreWithTimeout(
    intent: MyListRestoreIntentEntity,
) = withTimeout(15_000L) {
    catalogMutationLocks.withPlaylist(intent.playlistId) {
        settings.withStableProfile { finishMyListRestoreLocked(intent) }
    }
}

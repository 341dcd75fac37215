/*
 * Applies a stored My List restore intent by checking it against the current playlist, its source
 * key and the saved profiles, then writing the decoded backup into settings for that scope. The
 * intent row is cleared only after that write, and recoverMyListRestoreLocked replays whatever
 * intent is still pending.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.local.MyListRestoreIntentEntity
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.ProfileDesk

class QRepository(
    private val settings: SettingsStore,
    private val db: QDatabase,
    private val playlists: PlaylistDao
) {

    suspend fun finishMyListRestoreLocked(intent: MyListRestoreIntentEntity) {
        val playlist = playlists.byId(intent.playlistId)
        val profileExists = ProfileDesk.parse(settings.profilesRaw.first()).any { it.id == intent.profileId }
        // A stale intent (playlist gone, source changed or profile removed) is discarded.
        if (playlist == null || PlaylistSourceKey.of(playlist) != intent.sourceIdentity || !profileExists) {
            db.myListRestoreIntentDao().clear(intent.token)
            return
        }
        val backup = MyListBackupCodec.decode(intent.backupJson) ?: error("Invalid local My Q intent")
        // A failed decode or check throws before any clear, so the intent stays pending for
        // recovery.
        check(backup.scope.playlistId == intent.playlistId && backup.scope.profileId == intent.profileId)
        check(settings.replaceMyListScope(backup.scope, backup.favourites.map { it.first }, false))
        // Clearing last means an interruption after the write leaves the intent pending, so the
        // same scope replacement is simply repeated.
        db.myListRestoreIntentDao().clear(intent.token)
    }

    suspend fun recoverMyListRestoreLocked() {
        val intent = db.myListRestoreIntentDao().pending() ?: return
        // NonCancellable stops a cancelled caller from halting the work between the settings write
        // and the clear.
        withContext(NonCancellable) {
            finishMyListRestoreLocked(intent)
        }
    }
}

/*
 * Runs the locked My List restore under a time limit.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.withTimeout
import tv.q.player.data.library.MyListBackup

suspend fun QRepository.restoreMyListBackupWithTimeout(
  old: Set<String>,
  backup: MyListBackup,
  ticket: QRepository.MyListRestoreTicket,
  wanted: Set<String>,
  protectedIds: Set<String>
) {
    // If 15,000 ms pass, the restore is cancelled with a timeout exception.
    withTimeout(15_000) {
      runMyListRestoreLocked(old, backup, ticket, wanted, protectedIds)
    }
}

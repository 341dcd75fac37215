/*
 * Runs the restore writes in one database transaction, then finishes the recorded intent.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import tv.q.player.data.library.MyListBackup

suspend fun QRepository.runMyListRestoreLocked(
  old: Set<String>,
  backup: MyListBackup,
  ticket: QRepository.MyListRestoreTicket,
  wanted: Set<String>,
  protectedIds: Set<String>
) {
    db.withTransaction {
      runMyListRestoreTransaction(old, backup, ticket, wanted, protectedIds)
    }
    // Fails if no pending intent exists after the transaction commits.
    val intent = checkNotNull(db.myListRestoreIntentDao().pending())
    finishMyListRestoreLocked(intent)
}

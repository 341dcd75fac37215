/*
 * Replaces the favourites list with a backup's entries and records a pending restore intent
 * holding the re-encoded backup, checking the ticket before and after the writes.
 */
package tv.q.player.data.repo

import java.util.UUID
import tv.q.player.data.library.MyListBackup
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.local.MyListRestoreIntentEntity

suspend fun QRepository.runMyListRestoreTransaction(
  old: Set<String>,
  backup: MyListBackup,
  ticket: QRepository.MyListRestoreTicket,
  wanted: Set<String>,
  protectedIds: Set<String>
) {
    require(isMyListRestoreCurrent(ticket)) { "Source/profile changed" }
    // An old favourite survives only if it is wanted or protected; all others are removed before
    // the backup's entries are added.
    old.filter { it !in wanted && it !in protectedIds }.forEach { library.removeFavourite(it) }
    backup.favourites.forEach { (id, name) ->
      library.addFavourite(FavouriteEntity(id, name, System.currentTimeMillis()))
    }
    // Checked again so that no intent is recorded if the ticket went stale during the writes.
    require(isMyListRestoreCurrent(ticket)) { "Source/profile changed" }
    db.myListRestoreIntentDao().insert(MyListRestoreIntentEntity(
      token = UUID.randomUUID().toString(),
      playlistId = ticket.playlistId,
      profileId = ticket.profileId,
      sourceIdentity = ticket.sourceIdentity,
      backupJson = MyListBackupCodec.encode(backup.savedAtMs, backup.scope, backup.favourites)
    ))
}

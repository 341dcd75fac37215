/*
 * Restores a profile's saved list from a ticketed backup and returns a message for the user. It
 * first confirms that the ticket still matches the active playlist, source and profile, and that
 * the backup is compatible. It then attaches the backup and stops if nothing is selected. Next it
 * gathers the profile's favourites for this playlist and the items listed under other profiles,
 * then applies the restore without cancellation. Every early return happens before the restore is applied
 * runs.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.profile.ProfileDesk

internal class RestoreMyListBody(
    private val repository: QRepository,
    private val ticket: QRepository.MyListRestoreTicket,
) : suspend () -> String {
    override suspend operator fun invoke(): String {
        if (!repository.isMyListRestoreCurrent(ticket)) return "Playlist or profile changed. " +
                "Nothing was replaced."
        val account = repository.playlists.byId(ticket.playlistId) ?: return "Playlist unavailable"
        if (!repository.backupCompatible(ticket.original, account)) return "Source catalogue changed or provider does not match. Nothing was replaced."
        val backup = repository.attachBackup(ticket.original, ticket.playlistId, ticket.profileId)
        if (!MyListBackupCodec.hasSelection(backup)) {
            return "No matching saved items or groups; nothing was replaced"
        }
        // Only favourites whose key starts with the playlist id and a hyphen count, so with
        // playlistId 7, "7-abc" is kept but "17-abc" is not.
        val existing = repository.profileOwnedFavourites(ticket.profileId)
            .filter { it.startsWith("${ticket.playlistId}-") }
            .toSet()
        val profiles = repository.settings.profileFavsRaw.first()
        // Items listed under every other profile, excluding the ticket's own, go to the restore
        // alongside the existing set.
        val listed = ProfileDesk.parse(repository.settings.profilesRaw.first())
            .filter { it.id != ticket.profileId }
            .flatMap { ProfileDesk.items(profiles, it.id) }
            .toSet()
        // Only the first element of each backup favourite pair forms the target set.
        val targetFavourites = backup.favourites.map { it.first }.toSet()
        // This is the last point where cancellation can abandon the restore; after it,
        // the restore runs to completion even if the caller is cancelled.
        currentCoroutineContext().ensureActive()
        withContext(NonCancellable) {
            repository.restoreMyListBackupWithTimeout(existing, backup, ticket, targetFavourites, listed)
        }
        return "My Q restored · ${MyListBackupCodec.summary(backup)}"
    }
}

/** True while the ticket's playlist and profile are still the active, existing ones. */
internal suspend fun QRepository.isMyListRestoreCurrent(
    ticket: QRepository.MyListRestoreTicket,
): Boolean {
    val repository = this
    val active = repository.playlists.active() ?: return false
    // A matching id alone is not enough: the active playlist's source key must also equal the
    // ticket's sourceIdentity.
    if (
        active.id != ticket.playlistId ||
        PlaylistSourceKey.of(active) != ticket.sourceIdentity
    ) {
        return false
    }
    val profile = repository.settings.activeProfileId.first()
    if (profile != ticket.profileId) return false
    // The profile must still exist in the stored list, not only be recorded as active.
    val profiles = ProfileDesk.parse(repository.settings.profilesRaw.first())
    return profiles.any { it.id == ticket.profileId }
}

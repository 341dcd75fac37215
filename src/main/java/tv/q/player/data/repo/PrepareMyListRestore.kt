/*
 * Decodes a backup, checks it against the active playlist and profile, and filters it to that
 * target. It then reads both again, so a switch made while this function was suspended rejects the
 * restore instead of yielding a ticket bound to stale ids.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.MyListBackupCodec

/**
 * Reads a backup and checks it against the active playlist and profile,
 * producing a restore ticket. Touches no data.
 */
 suspend fun QRepository.prepareMyListRestore(
    raw: String,
): QRepository.MyListRestoreTicket {
    val source = MyListBackupCodec.decode(raw)
        ?: throw IllegalArgumentException("That save is not a My Q backup")
    val playlist = playlists.active()
        ?: throw IllegalArgumentException("Log in to a playlist first")
    // The profile is read once here so the final check can spot a change made during later
    // suspending calls.
    val profileId = settings.activeProfileId.first()
    require(playlist.type in setOf("XTREAM", "M3U")) {
        "Log in to a compatible playlist first"
    }
    require(backupCompatible(source, playlist)) {
        "This save belongs to a different provider. Re-add the original compatible playlist."
    }
    // Only the filtered copy decides whether anything matches; the unfiltered source also goes
    // into the ticket.
    val filtered = attachBackup(source, playlist.id, profileId)
    require(MyListBackupCodec.hasSelection(filtered)) {
        "No matching saved items or groups; nothing was replaced"
    }
    val current = playlists.active()
    require(
        current != null && current.id == playlist.id &&
            PlaylistSourceKey.of(current) == PlaylistSourceKey.of(playlist) &&
            settings.activeProfileId.first() == profileId,
    ) { "Playlist or profile changed. Try restore again." }
    return QRepository.MyListRestoreTicket(
        playlist.id,
        profileId,
        PlaylistSourceKey.of(playlist),
        source,
        filtered,
    )
}

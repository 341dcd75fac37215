/*
 * Applies a change to one profile's personal library scope, but only while the given playlist,
 * source key and profile are still the active ones. That condition is checked again after every
 * suspending step.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope

internal suspend fun QRepository.editPersonalLibraryScope(
    validate: suspend () -> Boolean,
    beforeWrite: suspend (String) -> Unit,
    profile: String,
    playlistId: String,
    sourceKey: String,
    change: (LibraryScope) -> LibraryScope,
): Boolean {
    if (!validate()) return false
    if (!isStillCurrent(profile, playlistId, sourceKey)) return false
    beforeWrite(profile)
    // beforeWrite suspends, so the active playlist or profile may change while it runs. The check
    // is repeated before writing.
    if (!isStillCurrent(profile, playlistId, sourceKey)) return false
    var changed: LibraryScope? = null
    // changed keeps the scope that the update lambda actually produced, so it can be compared with
    // the stored value read back afterwards.
    val updated = settings.updatePersonalLibraryForProfile(profile) { state ->
        LibraryPolicy.update(state, playlistId, profile) { scope ->
            change(scope).also { changed = it }
        }
    }
    if (!updated) return false
    if (!isStillCurrent(profile, playlistId, sourceKey)) return false
    // The stored scope must still be the one written above.
    return LibraryPolicy.scope(settings.personalLibrary.first(), playlistId, profile) == changed
}

private suspend fun QRepository.isStillCurrent(
    profile: String,
    playlistId: String,
    sourceKey: String,
): Boolean {
    val active = playlists.active() ?: return false
    return active.id == playlistId &&
        PlaylistSourceKey.of(active) == sourceKey &&
        settings.activeProfileId.first() == profile
}

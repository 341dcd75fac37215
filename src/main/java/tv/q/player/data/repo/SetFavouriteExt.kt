/*
 * Sets or clears a favourite for one profile and mirrors the change into that profile's raw
 * favourites string. Nothing is written when ProfileWriteGuard.target gives no profile for the
 * expected and active ids. Non-LIVE kinds are written under personalLibraryMutex. LIVE channels
 * are looked up in the catalog and then passed to editPersonalLibrary, which chooses between the
 * shared write and the child-scope rule.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.ProfileWriteGuard
import tv.q.player.data.model.MediaKind
import tv.q.player.data.profile.ProfileDesk

/**
 * Sets a favourite for the target profile: non-LIVE kinds are written under the personal-library lock,
 * LIVE channels go through [editPersonalLibrary].
 */
internal suspend fun QRepository.setFavouriteLocked(
    expectedProfileId: String, id: String, kind: MediaKind, wanted: Boolean,
): Boolean {
    val targetProfile = ProfileWriteGuard.target(
        expectedProfileId, settings.activeProfileId.first(),
    ) ?: return false
    if (kind != MediaKind.LIVE) {
        // Recover a pending restore first, then write the favourite and mirror it into the profile favourites
        return personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            val ok = favouriteWriter.set(id, kind, wanted)
            val raw = settings.profileFavsRaw.first()
            settings.setProfileFavsRaw(
                if (wanted) ProfileDesk.putItem(raw, targetProfile, id)
                else ProfileDesk.removeItem(raw, targetProfile, id),
            )
            // This branch returns the writer's own result, not a fresh read of the stored state.
            ok
        }
    }
    // An unknown channel id ends the call with false before anything is written.
    val channel = catalog.channel(id)?.toModel() ?: return false
    val ok = editPersonalLibrary(
        playlistId = channel.playlistId,
        accessible = { isChannelVisible(channel) },
        expectedChildProfileId = targetProfile,
        writeShared = {
            // Only write when the stored state differs from the wanted one
            if (library.isFavourite(id) != wanted) favouriteWriter.set(id, kind, wanted)
            val rawProf = settings.profileFavsRaw.first()
            settings.setProfileFavsRaw(
                if (wanted) ProfileDesk.putItem(rawProf, it, id)
                else ProfileDesk.removeItem(rawProf, it, id),
            )
        },
        child = { scope ->
            LibraryPolicy.channelWanted(
                scope, id,
                covered = channel.categoryId in scope.tvCategoryIds,
                wanted = wanted,
            )
        },
    )
    if (!ok) return false
    // On success the result is the favourite state read again after the edit, not the wanted value
    // itself.
    return isFavourite(id)
}

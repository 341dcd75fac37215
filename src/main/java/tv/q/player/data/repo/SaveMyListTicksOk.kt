/*
 * Reconciles each channel's wanted My List tick with the manual favourite store and with the
 * profile favourites kept under the given key, treating a channel whose category is auto-included
 * in the TV scope as already listed. Every write is bracketed by validAutosave checks, so any
 * change throws IllegalStateException and stops the loop.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.model.MediaKind
import tv.q.player.data.profile.ProfileDesk

/** Applies the desired My List ticks for channels, failing if the autosave environment changes. */
internal class SaveMyListTicksOk(
    private val snapshot: QRepository.MyListBulkSnapshot,
    private val desired: Map<String, Boolean>,
    private val repository: QRepository,
) : suspend (String) -> Unit {
    override suspend fun invoke(key: String) {
        if (snapshot.mode == "channels") {
            for ((itemId, want) in desired) {
                // The autosave environment is re-checked before each step.
                check(validAutosave(repository, snapshot, desired)) {
                    "Autosave environment changed"
                }
                val scopeKey = key
                val autoInTv = LibraryPolicy.scope(
                    repository.settings.personalLibrary.first(),
                    snapshot.playlistId,
                    scopeKey,
                ).tvCategoryIds.contains(snapshot.channelCategories[itemId])
                val currentIn = repository.library.isFavourite(itemId)
                // With want true, autoInTv true and currentIn false, auto is true and target
                // false, so no manual favourite is written; an already favourited channel keeps
                // target equal to want.
                val auto = autoInTv && !currentIn
                val target = want && !auto
                if (currentIn != target) {
                    // The returned membership must equal target, or the save aborts before the
                    // profile is touched.
                    check(repository.favouriteWriter.set(itemId, MediaKind.LIVE, target) == target) {
                        "Manual membership not verified"
                    }
                }
                check(validAutosave(repository, snapshot, desired)) {
                    "Autosave environment changed"
                }
                val profileKey = key
                val favsRaw = repository.settings.profileFavsRaw.first()
                // Unticking always removes from the profile, while ticking adds only when target
                // is true, so auto-included channels stay out of it.
                val updatedFavs = if (!want) ProfileDesk.removeItem(favsRaw, profileKey, itemId)
                    else if (target) ProfileDesk.putItem(favsRaw, profileKey, itemId) else favsRaw
                if (updatedFavs != favsRaw) repository.settings.setProfileFavsRaw(updatedFavs)
            }
        }
        // Runs for every mode, so non-channel snapshots only verify the environment.
        check(validAutosave(repository, snapshot, desired)) { "Autosave environment changed" }
    }
}

/** The autosave environment check of SaveMyListTicksCheck, run once. */
private suspend fun validAutosave(
    repository: QRepository,
    snapshot: QRepository.MyListBulkSnapshot,
    desired: Map<String, Boolean>,
): Boolean = SaveMyListTicksCheck(repository, snapshot, desired)()

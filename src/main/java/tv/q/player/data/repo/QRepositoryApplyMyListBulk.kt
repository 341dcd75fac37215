/*
 * Saves a bulk My List choice in one guarded pass: snapshot checks reject reused, unknown or
 * outdated input as Stale, BulkSelectionPolicy applies the selection, and the stored scope,
 * favourites and environment are read back so that only an exact match is Saved.
 */
package tv.q.player.data.repo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import tv.q.player.data.library.BulkSelectionPolicy
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.data.repo.QRepository.MyListBulkResult
import tv.q.player.data.repo.QRepository.MyListBulkSnapshot

/** Applies a bulk My List selection, then re-reads the current environment and every selected
 *  target to verify that the saved state matches the selection. */
internal suspend fun QRepository.applyMyListBulkSteps(
    snapshot: MyListBulkSnapshot,
    selected: Set<String>,
): MyListBulkResult {
    // The claim flag lets each snapshot run once; a repeat or concurrent call gets Stale.
    if (!snapshot.claimed.compareAndSet(false, true)) return MyListBulkResult.Stale
    val allIds = snapshot.entries.map { it.id }
    // Every selected id must belong to the snapshot, otherwise the call is Stale.
    if (!allIds.toHashSet().containsAll(selected)) return MyListBulkResult.Stale
    // A fresh capture in the same mode must still equal the snapshot before anything is edited.
    if (captureMyListBulk(snapshot.mode) != snapshot) return MyListBulkResult.Stale
    val removeIds = allIds.filterNot { it in selected }
    // Cancellation is rethrown; any other exception becomes FailedMayBePartial.
    return try {
        val ok = editPersonalLibrary(
            snapshot.playlistId,
            accessible = { captureMyListBulk(snapshot.mode) == snapshot && bulkEnvironmentCurrent(snapshot) },
            snapshot.profileId,
        ) { scope ->
            if (snapshot.mode == "channels") {
                BulkSelectionPolicy.channels(scope, snapshot.channelCategories, selected)
            } else BulkSelectionPolicy.groups(scope, allIds, selected)
        }
        // From here the edit may have written, so failures are reported as partial, not Stale.
        if (!ok) return MyListBulkResult.FailedMayBePartial
        if (!bulkEnvironmentCurrent(snapshot)) return MyListBulkResult.FailedMayBePartial
        val personal = settings.personalLibrary.first()
        val personalScope = LibraryPolicy.scope(personal, snapshot.playlistId, snapshot.profileId)
        val expectedSettings = if (snapshot.mode == "channels") {
            // This is rebuilt with the same policy call as the edit, and the saved scope must
            // equal it exactly.
            BulkSelectionPolicy.channels(snapshot.scope, snapshot.channelCategories, selected)
        } else BulkSelectionPolicy.groups(snapshot.scope, allIds, selected)
        val actualSelected = if (snapshot.mode == "channels") effectiveFavouriteChannels().first().mapTo(hashSetOf()) { it.id }
            else personalScope.tvCategoryIds.toSet()
        val actualFavourites = if (snapshot.mode == "channels")
            ProfileDesk.items(settings.profileFavsRaw.first(), snapshot.profileId) else emptySet()
        if (personalScope != expectedSettings) return MyListBulkResult.FailedMayBePartial
        if (snapshot.mode == "channels" && removeIds.any { it in actualFavourites }) {
            return MyListBulkResult.FailedMayBePartial
        }
        // Each id must be in both sets or in neither; selected {a} against actual {a, b} fails on
        // b.
        val settingsMatch = allIds.all { (it in actualSelected) == (it in selected) }
        if (!settingsMatch) return MyListBulkResult.FailedMayBePartial
        if (!bulkEnvironmentCurrent(snapshot)) MyListBulkResult.FailedMayBePartial else MyListBulkResult.Saved
    } catch (ce: CancellationException) { throw ce } catch (_: Exception) { MyListBulkResult.FailedMayBePartial }
}

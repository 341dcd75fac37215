/*
 * After a successful bulk My List removal in channels mode, clears each removed channel that is
 * still a stored live favourite, then drops every removed id from this profile's raw favourites
 * setting. Before each write, the scope, the channel's playlist and category, and its visibility
 * must still match the snapshot. Any failed check throws and stops the remaining steps.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.model.MediaKind
import tv.q.player.data.profile.ProfileDesk

internal suspend fun QRepository.applyMyListBulkOk(
    profileId: String,
    snapshot: QRepository.MyListBulkSnapshot,
    removed: List<String>,
) {
    // Other modes, or an empty removal, only run the final scope check.
    if (snapshot.mode == "channels" && removed.isNotEmpty()) {
        // Removed ids that are still stored live favourites are re-checked and cleared one by one.
        val manualLiveIds = library.observeFavourites().first()
            .filter { it.kind == "LIVE" }
            .map { it.itemId }
            .toHashSet()
        removed
            .filter { it in manualLiveIds }
            .forEach { channelId ->
                check(bulkEnvironmentCurrent(snapshot)) { "Bulk scope changed" }
                val channel = catalog.channel(channelId)?.toModel()
                checkNotNull(channel)
                // A channel missing from channelCategories yields null here, so it fails unless
                // its categoryId is also null.
                check(
                    channel.playlistId == snapshot.playlistId &&
                        channel.categoryId == snapshot.channelCategories[channelId]
                ) { "Channel source changed" }
                check(isChannelVisible(channel)) { "Channel visibility changed" }
                val manualFavourite = favouriteWriter.set(channelId, MediaKind.LIVE, false)
                // The write's result must be false, or the check throws.
                check(!manualFavourite) { "Manual removal not verified" }
            }
        check(bulkEnvironmentCurrent(snapshot)) { "Bulk scope changed" }
        val currentVisibleRaw = settings.profileFavsRaw.first()
        // Each id is removed in turn from the latest stored raw value, for this profile only.
        val nextVisibleRaw = removed.fold(currentVisibleRaw) { raw, id ->
            ProfileDesk.removeItem(raw, profileId, id)
        }
        settings.setProfileFavsRaw(nextVisibleRaw)
    }
    check(bulkEnvironmentCurrent(snapshot)) { "Bulk scope changed" }
}

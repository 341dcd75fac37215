/*
 * Builds a snapshot of the active playlist's bulk My List state for one of three modes. It reads
 * the profile, hidden categories, parental flag and library scope from settings flows. Live
 * categories are filtered and deduplicated, and entries come from favourite channels or from those
 * categories, depending on the mode. The snapshot is returned only if bulkEnvironmentCurrent
 * accepts it and the library scope still equals the one read.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryPolicy

internal suspend fun tv.q.player.data.repo.QRepository.captureMyListBulk(mode: String): tv.q.player.data.repo.QRepository.MyListBulkSnapshot? {
    // Any other mode returns null before any flow is read.
    if (mode !in setOf("add-group", "groups", "channels")) return null
    val playlist = playlists.active() ?: return null
    val profileId = settings.activeProfileId.first()
    val playlistKey = PlaylistSourceKey.of(playlist)
    val hidden = hiddenCategoryIds.first()
    val parentalEnabled = settings.parentalEnabled.first()
    val policy = LibraryPolicy
    val previousScope = settings.personalLibrary.first()
    val scope = policy.scope(previousScope, playlist.id, profileId)
    val categories = catalog.categories(playlist.id, "LIVE")
        .map { it.toModel() }
        .filter { policy.realCategory(it.id) && it.id !in hidden && !(parentalEnabled && looksAdult(it.name, null)) }
        .distinctBy { it.id }
    // Favourites are read only in channels mode, so the channel-to-category map stays empty in the
    // other modes.
    val channels = if (mode == "channels") effectiveFavouriteChannels().first() else emptyList()
    // In groups mode only categories already in scope are kept, while add-group lists every
    // category and flags each by its scope membership.
    val entries = when (mode) {
        "channels" -> channels.map { tv.q.player.data.repo.QRepository.MyListBulkEntry(it.id, it.name, true) }
        else -> categories
            .filter { mode == "add-group" || scope.tvCategoryIds.contains(it.id) }
            .map { tv.q.player.data.repo.QRepository.MyListBulkEntry(it.id, it.name, scope.tvCategoryIds.contains(it.id)) }
    }.distinctBy { it.id }
    val snapshot = tv.q.player.data.repo.QRepository.MyListBulkSnapshot(
        playlist.id,
        profileId,
        mode,
        playlistKey,
        hidden,
        parentalEnabled,
        scope,
        entries,
        channels.mapNotNull { c -> c.categoryId?.let { c.id to it } }.toMap(),
        categories
    )
    if (!bulkEnvironmentCurrent(snapshot)) return null
    // Only hand out the snapshot if the library scope did not change meanwhile.
    return snapshot.takeIf { libraryScope.first() == scope }
}

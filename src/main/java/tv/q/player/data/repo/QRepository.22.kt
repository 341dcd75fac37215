/*
 * Builds a snapshot of the list that a reorder screen shows for one lane, using the active
 * playlist, profile settings, category filters and catalog and library data. The snapshot is
 * assembled in three steps: read every input once, compute the ordered item ids for the lane, then
 * read the inputs again. If any input changed between the two reads, the snapshot is dropped and
 * null is returned.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.local.LibraryDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore

/**
 * Holds no state of its own; every call reads the current value of each flow with first(), so two
 * calls can see different settings.
 */
class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val library: LibraryDao,
    private val prefs: PrefsDao,
    private val lockedCategoryIds: Flow<Set<String>>,
    private val hiddenCategoryIds: Flow<Set<String>>,
    private val pinnedCategoryIds: Flow<Set<String>>,
) {
    /**
     * Builds a capture of what the reorder surface for [lane] lists, or null when there is no
     * active playlist or when any of the inputs changed while they were being read.
     */
    suspend fun readReorder(lane: ReorderLane): ReorderCapture? {
        // With no active playlist there is nothing to order, so the capture is null before any
        // other read.
        val playlist = playlists.active() ?: return null
        val profileId = settings.activeProfileId.first()
        // The scope depends on the personal-library setting, playlist id and profile; it is
        // rebuilt and compared at the end to detect changes.
        val scope = LibraryPolicy.scope(
            settings.personalLibrary.first(),
            playlist.id,
            profileId,
        )
        val hidden = hiddenCategoryIds.first().toSet()
        val locked = settings.lockedCategoryIds.first().toSet()
        val parentalOn = settings.parentalEnabled.first()
        // Every lane except the two VOD favourite lanes maps to "LIVE", including
        // FavouriteTvGroups and GuideCategories.
        val kind = when (lane) {
            ReorderLane.FavouriteMovies -> "MOVIE"
            ReorderLane.FavouriteSeries -> "SERIES"
            else -> "LIVE"
        }
        // VOD lanes pool the MOVIE and SERIES categories, so either VOD lane sees the categories
        // of both kinds.
        val all = if (kind != "LIVE") {
            (catalog.categories(playlist.id, "MOVIE") +
                catalog.categories(playlist.id, "SERIES")).map { it.toModel() }
        } else {
            catalog.categories(playlist.id, kind).map { it.toModel() }
        }
        // A category is visible only if it is a real category, not hidden, and, while parental
        // control is on, its name does not look adult.
        val visible = all.filter {
            LibraryPolicy.realCategory(it.id) &&
                it.id !in hidden &&
                !(parentalOn && looksAdult(it.name, null))
        }
        // This set comes from all categories, hidden ones included, so favourite items are dropped
        // from any category whose name looks adult.
        val lockedVisible = if (parentalOn) {
            all.filter { looksAdult(it.name, null) }.map { it.id }.toHashSet()
        } else {
            emptySet()
        }
        // Only the guide-category lane reads the category-order settings; other lanes capture
        // neutral values.
        val isGuideCategories = lane == ReorderLane.GuideCategories
        val guidePinned = if (isGuideCategories) pinnedCategoryIds.first().toSet() else emptySet()
        val sort = if (isGuideCategories) settings.categorySort.first() else null
        // The zap categories are only needed for the "used" sort; distinct keeps the first
        // occurrence, so the resulting rank follows the zap list's order, and zaps without a
        // category are skipped.
        val usedZapIds = if (isGuideCategories && sort == "used") {
            prefs.observeZaps(playlist.id, "LIVE", 40).first()
                .mapNotNull { it.categoryId }
                .distinct()
        } else {
            emptyList()
        }
        val favourites: List<FavouriteEntity>
        val items: List<Any>
        val ids: List<String>
        when (lane) {
            ReorderLane.FavouriteMovies,
            ReorderLane.FavouriteSeries,
            -> {
                favourites = library.observeFavourites().first()
                    .filter { it.kind == kind }
                val vod = catalog.observeFavouriteVod(playlist.id, kind).first()
                    .map { it.toModel() }
                items = vod
                // items keeps the full favourite VOD list, while ids come only from the entries of
                // this playlist that pass the hidden, adult-category and parental filters.
                ids = LibraryPolicy.vodOrder(
                    scope,
                    vod.filter {
                        it.playlistId == playlist.id &&
                            it.categoryId !in hidden &&
                            it.categoryId !in lockedVisible &&
                            !(parentalOn && looksAdult(it.genre, it.name))
                    },
                    if (kind == "MOVIE") MediaKind.MOVIE else MediaKind.SERIES,
                ).map { it.id }
            }
            ReorderLane.FavouriteTv,
            ReorderLane.IndividualFavouriteTv,
            -> {
                favourites = library.observeFavourites().first()
                    .filter { it.kind == "LIVE" }
                val visibleIds = visible.map { it.id }.toHashSet()
                // The individual lane passes no TV categories; the other lane keeps only those
                // scope categories that are still visible.
                val tvCategoryIds = if (lane == ReorderLane.IndividualFavouriteTv) {
                    emptyList()
                } else {
                    scope.tvCategoryIds.filter { it in visibleIds }
                }
                val favouriteScope = scope.copy(tvCategoryIds = tvCategoryIds)
                val channels = catalog.observePersonalFavouriteChannels(
                    playlist.id,
                    favouriteScope.tvCategoryIds,
                ).first().map { it.toModel() }
                items = channels
                ids = LibraryPolicy.effective(
                    favouriteScope,
                    channels,
                    favourites.map { it.itemId },
                ) {
                    // With parental control off, only the hidden and adult-category checks apply;
                    // with it on, the item must also be neither flagged adult nor look adult by
                    // group title or name.
                    it.categoryId !in hidden &&
                        it.categoryId !in lockedVisible &&
                        (!parentalOn || !it.isAdult && !looksAdult(it.groupTitle, it.name))
                }.map { it.id }
            }
            ReorderLane.FavouriteTvGroups -> {
                favourites = emptyList()
                items = emptyList()
                val visibleIds = visible.map { it.id }.toHashSet()
                // distinct keeps the first position of each id before the visibility filter.
                ids = scope.tvCategoryIds.distinct().filter { it in visibleIds }
            }
            ReorderLane.GuideCategories -> {
                favourites = emptyList()
                items = emptyList()
                // Pinned categories come first, the rest follow in the chosen sort order,
                // unless a manual order is set.
                val pinned = visible.filter { it.id in guidePinned }
                var rest = visible.filter { it.id !in guidePinned }
                if (sort == "az") {
                    rest = rest.sortedBy { it.name }
                } else if (sort == "used") {
                    // Example: zaps [c3, c1] give c3→0 and c1→1, so c3 sorts before c1, and
                    // unranked categories get Int.MAX_VALUE; sortedBy is stable, so those keep
                    // their visible order at the end.
                    val rank = usedZapIds.withIndex().associate { it.value to it.index }
                    rest = rest.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
                }
                val visibleIds = visible.map { it.id }.distinct()
                // Example: saved order [b, x] with visible [a, b] gives [b, a]; x is dropped and
                // unsaved visible ids are appended after the saved ones.
                ids = if (scope.guideCategoryManual) {
                    val visibleSet = visibleIds.toSet()
                    (scope.guideCategoryOrder.filter { it in visibleSet } + visibleIds).distinct()
                } else {
                    (pinned + rest).map { it.id }.distinct()
                }
            }
        }
        // Drop the capture if anything it was built from changed during the reads.
        val playlistKey = PlaylistSourceKey.of(playlist)
        // Each input is re-read in the same way it was first read, and any difference makes the
        // whole capture null instead of a mixed snapshot.
        val active = playlists.active() ?: return null
        if (active.id != playlist.id || PlaylistSourceKey.of(active) != playlistKey) return null
        if (settings.activeProfileId.first() != profileId) return null
        if (settings.parentalEnabled.first() != parentalOn) return null
        if (settings.lockedCategoryIds.first() != locked) return null
        if (hiddenCategoryIds.first() != hidden) return null
        if (LibraryPolicy.scope(settings.personalLibrary.first(), playlist.id, profileId) != scope) {
            return null
        }
        // Sort and pinned ids were only read for the guide lane, so they are only rechecked there.
        if (isGuideCategories) {
            if (settings.categorySort.first() != sort) return null
            if (pinnedCategoryIds.first() != guidePinned) return null
        }
        // The capture returns the inputs together with the computed ids, so a caller can tell what
        // the order was based on.
        return ReorderCapture(
            playlist.id,
            profileId,
            playlistKey,
            scope,
            hidden,
            locked,
            parentalOn,
            all,
            items,
            favourites,
            guidePinned,
            sort,
            usedZapIds,
            ids,
        )
    }
}

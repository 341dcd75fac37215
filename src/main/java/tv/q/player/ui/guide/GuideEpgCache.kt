/*
 * Keeps guide data for a single playlist: a category list, an access-ordered map of per-category
 * snapshots, and the latest snapshot. When no playlist is selected, the first non-empty write
 * adopts its playlist id, and later writes from other playlists are dropped. selectPlaylist and
 * reset wipe all three stores. Readers ask take or canPaint whether a cached grid fits the current
 * window, while holdChannels and holdCategories pass fresh lists through and decide what an empty
 * list means.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

/**
 * In-memory EPG cache for one playlist at a time.
 *
 * The cache holds three things:
 *  - The last-fetched [Category] list.
 *  - The last-fetched per-category bundle (channels + grid), kept as a
 *    bounded LRU.
 *  - The most recently stored snapshot.
 *
 * Switching to another playlist via [selectPlaylist] clears everything;
 * [reset] clears everything including the playlist selection.
 */
open class GuideEpgCache(
    /** When true, empty incoming lists are authoritative and clear the cache. */
    private val authoritativeEmpty: Boolean = true,
) {
    /** Playlist owning the cached data; switching lists invalidates categories + grids. */
    private var playlistId: String? = null

    /** Latest stored snapshot. Null until the first fetch lands. */
    @Volatile
    private var snap: GuideEpgSnapshot? = null

    /** Maximum number of per-category snapshots kept before the least recently used is dropped. */
    private val MaxCategorySnaps = 16

    /** Per-category snapshot store for instant category switching. */
    private val byCategory = object : LinkedHashMap<String, GuideEpgSnapshot>(8, 0.75f, true) {
        // Access order is on, so every get or set marks an entry as recent, and inserting the 17th
        // distinct category drops the one read or written longest ago. MaxCategorySnaps is
        // declared above this map, so it is already set before any insert.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, GuideEpgSnapshot>?,
        ): Boolean = size > MaxCategorySnaps
    }
    /**
     * Guards byCategory, playlistId and all writes; snap and categories are volatile so that
     * snapshot() and holdCategories can read them without taking it.
     */
    private val lock = Any()

    /** Last successfully fetched categories. Empty until the first fetch. */
    @Volatile
    private var categories: List<Category> = emptyList()

    /**
     * Drop all snapshots, the category list and the playlist selection.
     */
    fun reset() {
        synchronized(lock) {
            snap = null
            categories = emptyList()
            byCategory.clear()
            playlistId = null
        }
    }

    /** The most recently stored snapshot, or null before the first fetch. */
    fun snapshot(): GuideEpgSnapshot? = snap

    /** Select the playlist owning subsequent fills; clears on change. */
    fun selectPlaylist(id: String?) {
        synchronized(lock) {
            // The same id, including null twice in a row, keeps everything; null after a real id
            // clears the stores and lets the next write adopt a playlist.
            if (playlistId == id) return
            snap = null
            categories = emptyList()
            byCategory.clear()
            playlistId = id
        }
    }

    /** Snapshot for a specific category id, or null if never fetched. */
    fun snapshotFor(categoryId: String): GuideEpgSnapshot? =
        synchronized(lock) { byCategory[categoryId] }

    /** Store a snapshot; empty grids and other playlists' snapshots are ignored. */
    fun put(snapshot: GuideEpgSnapshot) {
        // Checked before locking, so an empty grid neither stores anything nor adopts a playlist.
        if (snapshot.grid.isEmpty()) return
        synchronized(lock) {
            // With no selection, the first snapshot fixes the playlist, so a later snapshot from
            // another list is dropped by the check below.
            if (playlistId == null) playlistId = snapshot.playlistId
            // Never mix playlists in one cache.
            if (snapshot.playlistId != playlistId) return
            byCategory[snapshot.categoryId] = snapshot
            snap = snapshot
        }
    }

    /** Replace the cached category list unless it is empty or from another playlist. */
    fun putCategories(list: List<Category>) {
        if (list.isEmpty()) return
        synchronized(lock) {
            if (playlistId == null) playlistId = list.first().playlistId
            // One foreign entry rejects the whole list and leaves the previous categories in
            // place.
            if (list.any { it.playlistId != playlistId }) return
            categories = list
        }
    }

    /**
     * True when [snapshot] may paint instantly for [categoryId] at [window].
     * A zero start or zero revision acts as a wildcard.
     */
    fun canPaint(
        snapshot: GuideEpgSnapshot,
        categoryId: String,
        window: GuideGridWindow,
    ): Boolean {
        if (snapshot.categoryId != categoryId) return false
        if (snapshot.grid.isEmpty()) return false
        // A snapshot with no start time matches any window start.
        if (snapshot.window.startMs != 0L) {
            if (snapshot.window.startMs != window.startMs) return false
        }
        // The revision check is skipped if either side is zero: 5 against 0 passes, 5 against 7
        // fails.
        if (snapshot.window.epgRevision != 0L && window.epgRevision != 0L &&
            snapshot.window.epgRevision != window.epgRevision) return false
        return true
    }

    /**
     * The cached grid for [categoryId] iff it may paint for [window], or null.
     */
    fun take(categoryId: String, window: GuideGridWindow): Map<String, List<Programme>>? {
        // snapshotFor takes the lock and refreshes the entry's recency even when canPaint then
        // rejects it.
        val snapshot = snapshotFor(categoryId) ?: return null
        if (!canPaint(snapshot, categoryId, window)) return null
        return snapshot.grid
    }

    /**
     * Store channels for [categoryId] without touching the cached grid.
     * Channels from another playlist are ignored.
     */
    fun rememberChannels(categoryId: String, incoming: List<Channel>) {
        if (incoming.isEmpty() || categoryId.isBlank()) return
        synchronized(lock) {
            if (playlistId == null) playlistId = incoming.first().playlistId
            if (incoming.any { it.playlistId != playlistId }) return
            // Keeps the existing window and grid; a new entry gets a zero window and an empty
            // grid, which canPaint rejects until put supplies a grid.
            val existing = byCategory[categoryId]
            val merged = GuideEpgSnapshot(
                categoryId = categoryId,
                window = existing?.window ?: GuideGridWindow(0L, 0L, 0L),
                grid = existing?.grid ?: emptyMap(),
                channels = incoming,
            )
            byCategory[categoryId] = merged
            // The latest snapshot is replaced only when it shows this category, so snapshot() then
            // returns the new channels.
            if (snap?.categoryId == categoryId) snap = merged
        }
    }

    /**
     * Channel list for [categoryId]. When [authoritativeEmpty], an empty
     * list clears the cached entry; otherwise an empty list falls back to
     * the cached channels.
     */
    fun holdChannels(
        categoryId: String,
        incoming: List<Channel>,
    ): List<Channel> {
        // In authoritative mode an empty list drops this category's entry, and also the latest
        // snapshot if it belongs to this category.
        if (authoritativeEmpty && incoming.isEmpty()) {
            synchronized(lock) {
                byCategory.remove(categoryId)
                if (snap?.categoryId == categoryId) snap = null
            }
            return incoming
        }
        if (incoming.isNotEmpty()) {
            // Returns incoming even when rememberChannels ignores it as coming from another
            // playlist.
            rememberChannels(categoryId, incoming)
            return incoming
        }
        // Reached only when the mode is non-authoritative and the list is empty, as in
        // GuideEpgHold: fall back to the cached channels, or else the empty list.
        val cached = snapshotFor(categoryId)?.channels.orEmpty()
        return if (cached.isNotEmpty()) cached else incoming
    }

    /** Category list with the same empty-list rules as [holdChannels]. */
    fun holdCategories(incoming: List<Category>): List<Category> {
        if (authoritativeEmpty && incoming.isEmpty()) {
            synchronized(lock) { categories = emptyList() }
            return incoming
        }
        if (incoming.isNotEmpty()) {
            putCategories(incoming)
            return incoming
        }
        // In non-authoritative mode an empty list returns the last stored categories, read without
        // the lock.
        return categories
    }
}

package tv.q.player.data.library

/**
 * One curation scope, keyed by a `(playlistId, profileId)` pair.
 */
data class LibraryScope(
    val playlistId: String,
    val profileId: String,
    val tvCategoryIds: List<String> = emptyList(),
    val homeCategoryIds: List<String> = emptyList(),
    val tvOrder: List<String> = emptyList(),
    val excludedTvIds: Set<String> = emptySet(),
    val movieOrder: List<String> = emptyList(),
    val seriesOrder: List<String> = emptyList(),
    val guideCategoryOrder: List<String> = emptyList(),
    val guideCategoryManual: Boolean = false,
    /** Ids of the items on My List, in their order. */
    val myListIds: List<String> = emptyList(),
)

package tv.q.player.data.library

/**
 * The My List favourites for one curation scope, stored with the time they were saved.
 * `favourites` holds pairs of strings.
 */
data class MyListBackup(
    val savedAtMs: Long,
    val scope: LibraryScope,
    val favourites: List<Pair<String, String>>,
    val sourceKey: String? = null,
    val catalogueKey: String? = null,
)

/*
 * One category of a playlist (live, movie or series); the stored row is CategoryEntity.
 */
package tv.q.player.data.model

data class Category(
    val id: String,
    val playlistId: String,
    val remoteId: String,
    val name: String,
    val kind: MediaKind,
    val sortOrder: Int = 0,
)

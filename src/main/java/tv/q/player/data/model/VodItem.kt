/*
 * Holds one catalog entry tied to a playlist: identity, name, stream URL and kind are required,
 * and all other metadata is optional, defaulting to null or 0.
 */
package tv.q.player.data.model

data class VodItem(
    val id: String,
    val playlistId: String,
    val remoteId: String,
    val name: String,
    val poster: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val categoryId: String? = null,
    val streamUrl: String,
    val extension: String? = null,
    val kind: MediaKind,
    val youtubeTrailer: String? = null,
    val addedAt: Long = 0,
)

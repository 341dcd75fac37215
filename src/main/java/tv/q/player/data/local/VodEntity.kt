package tv.q.player.data.local

/** A VOD item stored for a playlist. `remoteId` is the provider's id of the item and
 *  `kind` names its content type. */
data class VodEntity(
    val id: String,
    val playlistId: String,
    /** the provider's id of the item */
    val remoteId: String,
    val name: String,
    val poster: String?,
    val backdrop: String?,
    val plot: String?,
    val year: String?,
    val rating: String?,
    val duration: String?,
    val genre: String?,
    val categoryId: String?,
    /** playback URL of the item */
    val streamUrl: String,
    val extension: String?,
    /** content type name of the item */
    val kind: String,
    /** YouTube trailer of the item, null when there is none */
    val youtubeTrailer: String? = null,
    val sortOrder: Int = 0,
    val addedAt: Long = 0L
)

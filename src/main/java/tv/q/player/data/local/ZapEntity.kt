package tv.q.player.data.local

/** An item of a playlist that was watched, with the time it was watched at. */
data class ZapEntity(
    val itemId: String,
    val playlistId: String,
    val categoryId: String?,
    val kind: String,
    val name: String,
    val logo: String?,
    val streamUrl: String,
    val watchedAt: Long
)

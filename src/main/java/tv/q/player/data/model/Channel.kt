/*
 * One live channel of a playlist, as the UI and player see it; the stored row is ChannelEntity.
 */
package tv.q.player.data.model

data class Channel(
    val id: String,
    val playlistId: String,
    val remoteId: String,
    val name: String,
    val logo: String? = null,
    val groupTitle: String? = null,
    val categoryId: String? = null,
    val streamUrl: String,
    val tvgId: String? = null,
    val catchupType: String? = null,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val tvArchive: Boolean = false,
    val tvArchiveDuration: Int = 0,
    val isAdult: Boolean = false,
    val number: Int = 0,
)

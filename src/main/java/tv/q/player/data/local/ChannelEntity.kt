/*
 * Holds one channel as an immutable value. Only the six String? fields may be null, so absent text
 * there is null, while every Int and Boolean field always carries a value.
 */
package tv.q.player.data.local

data class ChannelEntity(
  val id: String,
  val playlistId: String,
  val remoteId: String,
  val name: String,
  val logo: String?,
  val groupTitle: String?,
  val categoryId: String?,
  val streamUrl: String,
  val tvgId: String?,
  val catchupType: String?,
  val catchupDays: Int,
  val catchupSource: String?,
  val tvArchive: Boolean,
  val tvArchiveDuration: Int,
  val isAdult: Boolean,
  val number: Int,
)

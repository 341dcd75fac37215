/*
 * Carries only the id, tvgId and name fields that ChannelEntity also declares, with tvgId nullable
 * in both.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo

data class ChannelTvgRef(
  val id: String,
  @ColumnInfo(name = "epgTvgId") val tvgId: String?,
  /** Not among the columns channelTvgPairs reads, so null there. */
  val name: String?,
)

/*
 * Carries only the id, tvgId and name fields that ChannelEntity also declares, with tvgId nullable
 * in both.
 */
package tv.q.player.data.local

data class ChannelTvgRef(
  val id: String,
  val tvgId: String?,
  val name: String,
)

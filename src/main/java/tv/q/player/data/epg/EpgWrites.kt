/*
 * Result of EpgWritePlan.make, holding new, changed and unchanged counts.
 */
package tv.q.player.data.epg

import tv.q.player.data.local.EpgEntity

data class EpgWrites(
    val inserted: List<EpgEntity>,
    val updated: List<EpgEntity>,
    val unchanged: Int,
)

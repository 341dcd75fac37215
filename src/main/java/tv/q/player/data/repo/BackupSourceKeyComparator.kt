/*
 * Orders channels by remoteId read as an integer; ids that do not parse sort last and tie with
 * each other.
 */
package tv.q.player.data.repo

import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull
import tv.q.player.data.local.ChannelEntity

class BackupSourceKeyComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity) =
        compareValues(a.remoteId.toIntOrNull() ?: Int.MAX_VALUE, b.remoteId.toIntOrNull() ?: Int.MAX_VALUE)
}

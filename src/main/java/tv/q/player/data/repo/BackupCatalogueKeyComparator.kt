/*
 * Orders channels by remoteId compared as text, so "10" sorts before "9".
 */
package tv.q.player.data.repo

import kotlin.comparisons.compareValues
import tv.q.player.data.local.ChannelEntity

class BackupCatalogueKeyComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity) = compareValues(a.remoteId, b.remoteId)
}

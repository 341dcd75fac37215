/*
 * Orders VOD entities by remoteId compared as text, lexicographically and case-sensitively.
 */
package tv.q.player.data.repo

import kotlin.comparisons.compareValues
import tv.q.player.data.local.VodEntity

class BackupCatalogueVodKeyComparator : Comparator<VodEntity> {
    override fun compare(a: VodEntity, b: VodEntity) = compareValues(a.remoteId, b.remoteId)
}

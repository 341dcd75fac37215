/*
 * Sorting with this comparator puts earlier startMs first, and equal starts compare as zero.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.EpgEntity

/**
 * Orders EPG entries by start time.
 */
internal class EpgStartComparator : Comparator<EpgEntity> {
    override fun compare(a: EpgEntity, b: EpgEntity) = a.startMs.compareTo(b.startMs)
}

/*
 * Orders episodes by season alone, so episodes within one season compare as equal.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode

class SeasonComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.season, b.season)
}

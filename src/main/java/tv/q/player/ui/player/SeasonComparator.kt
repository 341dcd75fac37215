/*
 * Orders episodes by ascending season and can serve as EpisodeNumComparator's previous comparator.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode

internal class SeasonComparator : Comparator<Episode> {
    override fun compare(left: Episode, right: Episode): Int = compareValues(left.season, right.season)
}

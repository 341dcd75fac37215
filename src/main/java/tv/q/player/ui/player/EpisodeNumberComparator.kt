/*
 * Orders episodes by the given comparator first and breaks ties by episode number. For example,
 * with SeasonComparator, season 2 episode 1 sorts after season 1 episode 9.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode

class EpisodeNumberComparator(
    private val thenBy: kotlin.Comparator<Episode>,
) : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.episodeNum, b.episodeNum)
    }
}

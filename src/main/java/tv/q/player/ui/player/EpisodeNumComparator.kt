/*
 * Adds episode number as a tie-breaker after another comparator, comparing numbers only when that
 * comparator returns zero.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode

internal class EpisodeNumComparator(private val previous: Comparator<Episode>) : Comparator<Episode> {
    override fun compare(left: Episode, right: Episode): Int {
        val compared = previous.compare(left, right)
        // With SeasonComparator, S1E9 precedes S2E1, and S2E1 precedes S2E4.
        return if (compared != 0) {
            compared
        } else {
            compareValues(left.episodeNum, right.episodeNum)
        }
    }
}

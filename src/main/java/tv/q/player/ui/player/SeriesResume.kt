/*
 * Maps a series' episodes and saved progress to a resume episode, then turns that episode into
 * season and episode indices for landing, and builds the ordered action labels.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.ui.menu.FavouriteMenu

/**
 * Resume target and landing selection for a series. Pure logic.
 */
object SeriesResume {

    fun pick(episodes: List<Episode>, progress: List<ContinueItem>): Episode? =
        ContinueSeries.pick(episodes, progress)

    /**
     * Landing selection for a series: highlight [picked] when resume/continue set one; otherwise
     * cold-launch the FIRST season + FIRST episode (sorted by [Episode.episodeNum]). Pure.
     */
    fun land(episodes: List<Episode>, picked: Episode?): SeriesLand {
        // With nothing picked, landing is on the first season and first episode.
        if (picked == null) return SeriesLand(0, 0)
        val bySeason = episodes.groupBy { it.season }.toSortedMap()
        // Seasons are ranked by sorted key, so seasons 3, 1 and 2 with picked season 3 give index
        // 2. A season missing from [episodes] falls back to 0.
        val seasonIndex = bySeason.keys.indexOf(picked.season).coerceAtLeast(0)
        val list = bySeason[picked.season].orEmpty().sortedBy { it.episodeNum }
        // The position is within that season sorted by episode number. An id that is not found
        // lands on the first episode.
        val episodeIndex = list.indexOfFirst { it.id == picked.id }.coerceAtLeast(0)
        return SeriesLand(seasonIndex, episodeIndex)
    }

    /**
     * The series actions, in order; the FIRST is the resume/play affordance.
     */
    fun actionLabels(canResume: Boolean, favourited: Boolean): List<String> = buildList {
        add(if (canResume) "Resume" else "Play")
        add("From start")
        add(FavouriteMenu.myListLabel(favourited))
        add("Trailer")
        add("Back")
    }
}

/*
 * Chooses which episode of a series to resume and turns it into a resume entry. pick sorts
 * episodes by season then episode number and keeps only those whose progress VodWatch.of does not
 * rate None. It takes the most recently updated of those and moves one step forward in series
 * order if that episode is Watched. offer calls pick, then builds the title, artwork and
 * timestamps around the chosen episode.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind

/**
 * Pure “next episode” policy using the central [VodWatch] rules.
 */
object ContinueSeries {

    fun pick(
        episodes: List<Episode>,
        progress: List<ContinueItem>,
    ): Episode? {
        // If either list is empty there is no result, so a series with no progress offers nothing.
        if (episodes.isEmpty() || progress.isEmpty()) return null
        val ordered =
            episodes.sortedWith(compareBy<Episode>({ it.season }, { it.episodeNum }))
        val progressById = progress.associateBy { it.itemId }
        val watchable = ordered.filter { VodWatch.of(progressById[it.id]) != WatchMark.None }
        if (watchable.isEmpty()) return null
        // Missing timestamps count as 0, and ties go to the later episode: S1E3 and S2E1 both at
        // 500 give S2E1.
        val recent =
            watchable.maxWith(
                compareBy<Episode> { progressById[it.id]?.updatedAt ?: 0L }
                    .thenBy { it.season }
                    .thenBy { it.episodeNum },
            )
        if (VodWatch.of(progressById[recent.id]) != WatchMark.Watched) return recent
        // Completed → advance to the next episode in series order.
        val index = ordered.indexOfFirst { it.id == recent.id }
        // A Watched final episode has no successor, so the finished episode itself is returned.
        return ordered.getOrNull(index + 1) ?: recent
    }

    /** Builds a resume entry for the picked episode. */
    fun offer(
        episodes: List<Episode>,
        progress: List<ContinueItem>,
        seriesTitle: String,
        artwork: String?,
    ): ContinueItem? {
        val episode = pick(episodes, progress) ?: return null
        // This is null when pick advanced past a Watched episode, so position and duration start
        // at 0.
        val existing = progress.firstOrNull { it.itemId == episode.id }
        // For example "Show · S2E5  Pilot"; a blank series title drops the prefix and its
        // separator.
        val title = buildString {
            if (seriesTitle.isNotBlank()) {
                append(seriesTitle)
                append(" · ")
            }
            append("S${episode.season}E${episode.episodeNum}")
            if (episode.name.isNotBlank()) {
                append("  ")
                append(episode.name)
            }
        }
        return ContinueItem(
            itemId = episode.id,
            kind = MediaKind.EPISODE,
            title = title,
            artwork = artwork ?: episode.still,
            streamUrl = episode.streamUrl,
            positionMs = existing?.positionMs ?: 0L,
            durationMs = existing?.durationMs ?: 0L,
            updatedAt = existing?.updatedAt ?: progress.maxOfOrNull { it.updatedAt } ?: 0L,
            seriesId = episode.seriesId,
        )
    }
}

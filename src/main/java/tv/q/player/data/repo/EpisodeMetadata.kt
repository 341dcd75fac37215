/*
 * Keeps stored episode details from being wiped when a later fetch returns sparser data.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.EpisodeEntity

/**
 * Merges a re-fetched episode with the stored row of the same episode: plot, still and duration
 * are taken from the stored row where the incoming values are missing, blank or "null".
 */
object EpisodeMetadata {
    fun merge(incoming: EpisodeEntity, previous: EpisodeEntity?): EpisodeEntity {
        // A mismatch in id, playlistId or seriesId means the rows describe different episodes, so
        // incoming is returned untouched.
        if (previous == null || previous.id != incoming.id ||
            previous.playlistId != incoming.playlistId || previous.seriesId != incoming.seriesId
        ) return incoming
        return incoming.copy(
            plot = keep(incoming.plot, previous.plot),
            still = keep(incoming.still, previous.still),
            duration = keep(incoming.duration, previous.duration),
        )
    }
    private fun keep(incoming: String?, previous: String?): String? {
        // Example: an incoming plot of "NULL" or "  " with a previous plot of "Pilot" gives
        // "Pilot"; if previous is null, the result is null.
        val inc = incoming?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        return inc ?: previous
    }
}

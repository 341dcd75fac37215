/*
 * Finds the episode after the current one, formats it as a NextUp, and decides how near the end
 * the prompt may appear.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode

object NextEpisode {
    /** The episode that follows [currentId] in a series, or null at the end. */
    fun next(episodes: List<Episode>, currentId: String): Episode? {
        val i = episodes.indexOfFirst { it.id == currentId }
        // An unknown id gives -1 and the last episode gives lastIndex, both outside the range, so
        // both return null.
        return if (i in 0 until episodes.lastIndex) episodes[i + 1] else null
    }

    fun toUp(ep: Episode, seriesTitle: String = ""): NextUp = NextUp(
        ep.id,
        buildString {
            // The title reads like "Show · S1E2  Pilot", with two spaces before the name, and
            // blank series titles or names are skipped.
            if (seriesTitle.isNotBlank()) append(seriesTitle).append(" · ")
            append("S").append(ep.season).append("E").append(ep.episodeNum)
            if (ep.name.isNotBlank()) append("  ").append(ep.name)
        },
        ep.still,
        ep.streamUrl,
        ep.season,
        ep.episodeNum,
        ep.seriesId,
    )

    const val COUNTDOWN_SEC = 8

    /** How close to the end the "next episode" prompt may show. */
    const val PROMPT_MS = 12_000L

    /** True when 1 ms up to [PROMPT_MS] remain, for media at least 30 s long. */
    fun shouldPrompt(positionMs: Long, durationMs: Long): Boolean {
        if (durationMs < 30_000L) return false
        val remaining = durationMs - positionMs
        // A position at or past the end leaves remaining at 0 or less, so there is no prompt. A 60
        // 000 ms item at 50 000 ms leaves 10 000 and prompts.
        return remaining in 1..PROMPT_MS
    }
}

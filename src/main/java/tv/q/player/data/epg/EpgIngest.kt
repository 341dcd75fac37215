package tv.q.player.data.epg

import tv.q.player.data.repo.EpgMatch

/** Shared guide-ingest identity policy. */
object EpgIngest {
    /** Refresh window, in hours, used by background callers. */
    const val BACKGROUND_WINDOW_HOURS = 24

    /** Upper bound on matched programmes. */
    const val MATCHED_CAP = 120_000

    /**
     * Resolves an XMLTV channel id, with its optional display name, to a playlist channel id.
     */
    fun mappedChannelId(index: EpgMatch.Index, xmltvId: String, xmltvName: String?): String? =
        index.resolve(xmltvId, xmltvName)
}

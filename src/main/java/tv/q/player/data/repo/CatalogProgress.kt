/*
 * Turns catalog load progress into one status line: guide phases show a listing count, and other
 * phases show the nonzero channel, movie and series counts.
 */
package tv.q.player.data.repo

data class CatalogProgress(
    val phase: String = "",
    val live: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val programmes: Int = 0,
) {
    fun line(): String = format(phase, live, movies, series, programmes)

    companion object {
        fun format(phase: String, live: Int, movies: Int, series: Int, programmes: Int): String =
            when {
                // Guide detection goes by phase text alone, case-insensitively; for example, phase
                // "EPG" with 1200 programmes gives "EPG  ·  1200 listings".
                phase.contains("guide", ignoreCase = true) ||
                    phase.contains("epg", ignoreCase = true) ||
                    phase.contains("listing", ignoreCase = true) -> when {
                    programmes > 0 -> "$phase  ·  $programmes listings"
                    phase.isBlank() -> "Loading TV guide…"
                    else -> phase
                }
                else -> {
                    val counts = buildList {
                        if (live > 0) add("$live channels")
                        if (movies > 0) add("$movies movies")
                        if (series > 0) add("$series series")
                    }
                    when {
                        // Zero counts are dropped, so live 5 and movies 0 gives "5 channels"; with
                        // no counts, a blank phase falls back to "Loading playlist…".
                        counts.isEmpty() -> phase.ifBlank { "Loading playlist…" }
                        phase.isBlank() -> counts.joinToString("  ·  ")
                        else -> "$phase  ·  ${counts.joinToString("  ·  ")}"
                    }
                }
            }
    }
}

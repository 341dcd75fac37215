/*
 * Reduces live programme names and on-demand item names to a normalized identity: lowercase words
 * plus an optional year. identity strips a movie/film label, trailing quality tags and year
 * markers, then collapses punctuation. query takes one search word from that identity. choose
 * compares the live identity with each candidate and rejects short or generic titles and ambiguous
 * results.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.VodItem
import tv.q.player.ui.vod.VodSort

/**
 * Pure, provider-neutral title matching between live programme names and
 * on-demand items.
 */
object LiveVodMatch {
    private data class Identity(val title: String, val year: Int?)

    /**
     * Only parenthesised years from 1800 to 2099 count, such as "(1999)".
     */
    private val year = Regex("""\((18\d{2}|19\d{2}|20\d{2})\)""")
    private val label = Regex("""(?i)^\s*(?:movie|film)\s*:\s*""")

    /** Quality tokens stripped from the end of titles. */
    private const val qualityToken = "(?:HD|FHD|UHD|4K|SD|720P|1080P|2160P)"
    /**
     * Matches one trailing tag in brackets or parentheses, or after spaces, underscores or
     * hyphens, as in "Alien [HD]" or "Alien_4K".
     */
    private val quality = Regex(
        """(?i)(?:\s*\[$qualityToken\]|\s*\($qualityToken\)|[\s_-]+$qualityToken)\s*$""",
    )
    private val providerYear = Regex("""[-_](18\d{2}|19\d{2}|20\d{2})\s*$""")
    /**
     * Each run of characters that are neither letters nor digits becomes one space, so "Alien:
     * Covenant!" becomes "alien covenant".
     */
    private val punctuation = Regex("""[^\p{L}\p{N}]+""")
    private val generic = setOf(
        "news",
        "movie",
        "film",
        "to be announced",
        "no information",
        "no programme information",
        "tba",
        "programmes start",
        "closedown",
    )

    private fun identity(title: String): Identity {
        val prefixed = label.containsMatchIn(title)
        var text = label.replaceFirst(title.trim(), "")
        var qualified = false
        // The pattern is anchored at the end, so stacked tags come off one per pass: "Alien - HD
        // [4K]", then "Alien - HD", then "Alien".
        while (true) {
            val next = quality.replace(text, "")
            if (next == text) break
            text = next
            qualified = true
        }
        // A trailing "-YYYY" / "_YYYY" counts as a year only when the title had
        // a movie/film label or a quality tag.
        val providerTag = if (prefixed || qualified) providerYear.find(text) else null
        val tagged = year.find(text)
        // A parenthesised year takes priority over a provider "-YYYY" tag.
        val parsedYear = tagged?.groupValues?.get(1)?.toIntOrNull()
            ?: providerTag?.groupValues?.get(1)?.toIntOrNull()
        var withoutYear = providerTag?.let { text.removeRange(it.range).toString() } ?: text
        withoutYear = year.replace(withoutYear, "")
        val normalized = punctuation.replace(withoutYear.lowercase(), " ").trim()
        return Identity(normalized, parsedYear)
    }

    /** Lookup term: the longest word of the normalized title. */
    fun query(title: String): String =
        identity(title).title.split(' ').maxByOrNull { it.length }.orEmpty()

    /**
     * Returns the on-demand item matching the live title.
     *
     * Candidates must have the same normalized title and, when the live title
     * carries a year, the same year. Null is returned unless all matches share
     * one kind and year.
     */
    fun choose(title: String, candidates: List<VodItem>): VodItem? {
        val live = identity(title)
        // Titles shorter than four characters after normalization, or on the generic list, never
        // match.
        if (live.title.length < 4 || live.title in generic) return null
        val unique = candidates.mapNotNull { item ->
            val parsed = identity(item.name)
            // The item's year field comes first, then a year in its name, otherwise 0. When the
            // live title has a year, a candidate with no year fails.
            val parsedYear = VodSort.yearDigits(item.year) ?: parsed.year ?: 0
            val matches = parsed.title == live.title &&
                (live.year == null || parsedYear == live.year)
            if (matches) item to parsedYear else null
        }.groupBy { it.first.kind to it.second }
        // Exactly one kind/year group must remain; duplicates within it resolve
        // to the first one.
        return unique.entries.singleOrNull()?.value?.firstOrNull()?.first
    }
}

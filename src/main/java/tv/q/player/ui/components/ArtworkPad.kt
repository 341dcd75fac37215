/*
 * Cleans artwork URLs and builds logo paths. rewriteFiledb splits a picon path into a folder and a
 * file, passes each through region and fileName, and joins them onto the logo base. countryFolder
 * and slug work from the channel label instead, and dp picks the inset padding.
 */
package tv.q.player.ui.components

/**
 * Artwork URL helpers and padding for posters and channel logos.
 */
object ArtworkPad {
    private const val TvLogos =
        "https://cdn.jsdelivr.net/gh/tv-logo/tv-logos@main/countries"

    fun usable(url: String?): String? {
        val trimmed = url?.trim().orEmpty()
        // Blank input, and the literal text "null" in any letter case, both give null.
        return trimmed.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Rewrites a FileDB picon URL to the matching country/file PNG of tv-logos on jsDelivr.
     */
    fun rewriteFiledb(url: String): String? {
        val marker = "/picons/"
        val idx = url.indexOf(marker, ignoreCase = true)
        if (idx < 0) return null
        val tail = url.substring(idx + marker.length)
        val slash = tail.indexOf('/')
        // A non-empty folder and a file name must follow the marker. For example,
        // "uk/bbc-one-hd.png" gives the folder "uk" and the file "bbc-one-hd.png".
        if (slash <= 0 || slash == tail.lastIndex) return null
        val region = region(tail.substring(0, slash))
        val file = fileName(tail.substring(slash + 1))
        if (region.isBlank() || file.isBlank() || !file.contains('.')) return null
        return "$TvLogos/$region/$file"
    }

    /**
     * Lowercases the name and turns underscores into hyphens before the renames, so
     * "United_States" becomes "united-states".
     */
    internal fun region(raw: String): String =
        when (val r = raw.lowercase().replace('_', '-')) {
            "netherland" -> "netherlands"
            "usa" -> "united-states"
            "czech" -> "czech-republic"
            else -> r
        }

    /**
     * Drops any query string and an "hd" token, so "bbc-one-hd.png?x=1" becomes "bbc-one.png".
     */
    internal fun fileName(raw: String): String =
        raw.substringAfterLast('/')
            .substringBefore('?')
            .replace("-hd-", "-")
            .replace("-hd.", ".")

    /** Country folder and code from the prefix of the channel label. */
    fun countryFolder(name: String): Pair<String, String>? {
        // Only the start of the label is tested, so "UK: BBC One" matches but "BBC One UK" gives
        // null.
        val n = name.trim().lowercase()
        return when {
            n.startsWith("uk:") || n.startsWith("u.k") || n.startsWith("gb:") -> "united-kingdom" to "uk"
            n.startsWith("us:") || n.startsWith("usa:") -> "united-states" to "us"
            n.startsWith("nl:") || n.startsWith("nether") -> "netherlands" to "nl"
            n.startsWith("de:") || n.startsWith("ger:") -> "germany" to "de"
            n.startsWith("fr:") -> "france" to "fr"
            n.startsWith("it:") -> "italy" to "it"
            n.startsWith("es:") || n.startsWith("spain:") -> "spain" to "es"
            n.startsWith("ie:") || n.startsWith("ireland:") -> "ireland" to "ie"
            else -> null
        }
    }

    /** Normalized channel slug (BBC ONE → bbc-one). */
    fun slug(name: String): String {
        // A label with no colon is used whole.
        val afterColon = name.substringAfter(':', name).trim()
            .replace("+1", "plus", ignoreCase = true)
        val noQuality = afterColon
            .replace(Regex("(?i)\\b(hd|fhd|uhd|4k|hevc|h265|h264)\\b"), "")
            .lowercase()
        // Example: "UK: BBC One +1 HD" becomes "BBC One plus HD", then "bbc one plus " once the
        // quality tag is removed and the text is lowercased, and finally "bbc-one-plus".
        return noQuality.replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }

    /**
     * Ordered display URLs: the usable raw URL only.
     */
    fun candidates(url: String?, name: String): List<String> {
        val raw = usable(url)
        return buildList {
            if (raw != null) add(raw)
        }.distinct()
    }

    /**
     * Padding in dp: 2 when compact, 8 when letterboxed, otherwise 0.
     */
    fun dp(compact: Boolean, letterbox: Boolean): Int = when {
        compact -> 2
        letterbox -> 8
        else -> 0
    }
}

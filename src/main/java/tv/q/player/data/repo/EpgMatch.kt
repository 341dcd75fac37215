/*
 * Builds lookup maps once from the app's channel list with index, then answers each XMLTV channel
 * through Index.resolve, which tries the strict maps before the fuzzy one. Both sides go through
 * the same normalize and variants steps, so a key written while indexing is rebuilt in the same
 * form at lookup time. Every map keeps the first channel that claims a key, in list order, and
 * nothing modifies the maps after index returns.
 */
package tv.q.player.data.repo

/**
 * Resolves XMLTV `<channel id=…>` entries to the app's internal channel ids.
 *
 * Resolution priority (fastest first):
 *  1. exact `tvg-id` match  (lower-cased, trimmed)
 *  2. exact lower-cased display name
 *  3. suffix-stripped / country-prefix-stripped normalized name (fuzzy fallback)
 */
object EpgMatch {

    /**
     * One app channel as passed to index; when tvgId is null or blank, only the name supplies
     * keys.
     */
    data class ChannelKey(val id: String, val name: String, val tvgId: String?)

    /** Lookup maps from XMLTV keys to internal channel ids. */
    data class Index(
        /** key = lower-cased tvg-id, value = internal id */
        val byTvg: Map<String, String>,
        /** key = lower-cased name, value = internal id */
        val byName: Map<String, String>,
        /** key = [normalize]d name, value = internal id — drives the fuzzy fallback */
        val byNorm: Map<String, String>,
    ) {
        /**
         * Resolves a single XMLTV [xmltvId] + optional [xmltvName] to an internal channel id, or null.
         * Tries tvg-id → exact name → normalized name (+ variants) in priority order.
         */
        fun resolve(xmltvId: String, xmltvName: String?): String? {
            // 1. tvg-id exact
            val key = xmltvId.trim().lowercase()
            // Both maps hold trimmed lower-case keys, so the id can also hit a channel whose
            // display name equals it.
            if (key.isNotEmpty()) {
                byTvg[key]?.let { return it }
                // also try the id as a name
                byName[key]?.let { return it }
            }
            // 2. exact name
            val name = xmltvName?.trim()?.lowercase().orEmpty()
            if (name.isNotEmpty()) {
                byTvg[name]?.let { return it }
                byName[name]?.let { return it }
            }
            // 3. normalized fuzzy match on the id and on the name
            val normId = normalize(xmltvId)
            // byNorm never stores keys shorter than three characters, so shorter normalized forms
            // are skipped rather than looked up.
            if (normId.length >= 3) {
                byNorm[normId]?.let { return it }
                // Query-side variants pair with index-side ones: "ukbbcone" yields "bbcone", which
                // matches a channel indexed as "BBC One".
                for (v in variants(normId)) byNorm[v]?.let { return it }
            }
            if (name.isNotEmpty()) {
                // The !! cannot fail here, because name is only non-empty when xmltvName is
                // non-null.
                val n = normalize(xmltvName!!)
                if (n.length >= 3) {
                    byNorm[n]?.let { return it }
                    for (v in variants(n)) byNorm[v]?.let { return it }
                }
            }
            return null
        }
    }

    fun index(channels: List<ChannelKey>): Index {
        val byTvg = LinkedHashMap<String, String>(channels.size)
        val byName = LinkedHashMap<String, String>(channels.size)
        val byNorm = LinkedHashMap<String, String>(channels.size)
        for (c in channels) {
            // putIfAbsent keeps the earliest channel in the list when two channels share a key.
            c.tvgId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { byTvg.putIfAbsent(it, c.id) }
            val nameLower = c.name.trim().lowercase()
            if (nameLower.isNotEmpty()) {
                byName.putIfAbsent(nameLower, c.id)
                // substringAfter returns the whole string when there is no colon, so only prefixed
                // names get a second key: "uk: bbc one" also registers "bbc one".
                val stripped = nameLower.substringAfter(':').trim()
                if (stripped.isNotEmpty() && stripped != nameLower) byName.putIfAbsent(stripped, c.id)
            }

            // Fuzzy fallback keys: normalized name/tvg-id under "first writer wins".
            putNorm(byNorm, c.name, c.id)
            c.tvgId?.let { putNorm(byNorm, it, c.id) }
        }
        return Index(byTvg, byName, byNorm)
    }

    /**
     * Applied after lower-casing, so it removes spaces, punctuation and any non-ASCII letters.
     */
    private val nonName = Regex("[^a-z0-9]+")

    private fun putNorm(byNorm: LinkedHashMap<String, String>, raw: String, id: String) {
        val k = normalize(raw)
        if (k.length >= 3) {
            byNorm.putIfAbsent(k, id)
            // Also register country-prefix variants so "ukbbcone" also matches "bbcone" in the Index.
            for (v in variants(k)) byNorm.putIfAbsent(v, id)
        }
    }

    /**
     * Order matters for overlapping endings: "uhd" is tried before "hd", so "bbcuhd" becomes "bbc"
     * rather than "bbcu".
     */
    private val suffixes =
        listOf("hevc", "uhd", "fhd", "hdr", "4k", "hd", "sd")
    private val countryPrefixes =
        listOf("uk", "usa", "us", "ca", "au", "nz", "ie")

    /**
     * Lower-cases, trims, replaces `&`→`and`, drops all non-alphanumeric characters and strips
     * trailing quality suffixes.
     *
     * Examples:
     *   "UK: BBC One HD" → "ukbbcone"
     *   "BBC One"        → "bbcone"
     */
    fun normalize(raw: String): String {
        var s = raw.lowercase().trim().replace("&", "and")
        s = s.replace(nonName, "")
        // strip trailing quality suffixes repeatedly so "bbchdhevc" loses both
        var dirty = true
        while (dirty) {
            dirty = false
            for (suf in suffixes) {
                // The length guard always leaves at least three characters, so "bbchd" becomes
                // "bbc" but "abhd" stays whole.
                if (s.endsWith(suf) && s.length > suf.length + 2) { s = s.removeSuffix(suf); dirty = true }
            }
        }
        return s
    }

    /**
     * Generates additional lookup keys by stripping each recognised country prefix from [norm].
     * E.g. "ukbbcone" yields ["bbcone"].  Returns an empty list when no prefix matches.
     */
    fun variants(norm: String): List<String> {
        if (norm.length < 5) return emptyList()
        val out = ArrayList<String>()
        for (prefix in countryPrefixes) {
            // Each prefix is tried on its own, so "usanews" gives both "news" and "anews".
            if (norm.startsWith(prefix) && norm.length - prefix.length >= 3) {
                out.add(norm.removePrefix(prefix))
            }
        }
        return out
    }
}

/*
 * Turns playlist text into an M3uPlaylist in a single pass over its lines. Tag lines fill pending
 * variables, and the next non-comment line is taken as that channel's URL. EXTINF bodies go
 * through splitExtinf and then parseAttrs, giving a map with lowercase keys. buildEntry maps that
 * map onto M3uEntry fields, using the attr extension to try several spellings of each key in turn.
 */
package tv.q.player.data.remote.m3u

/**
 * M3U / M3U8 / IPTV-flavoured parser.
 *
 * Handles:
 *  - `#EXTM3U` header with `url-tvg` / `x-tvg-url` (EPG source)
 *  - `#EXTINF:<dur> attr="v" ..., Channel Name`
 *  - `#EXTGRP:` group title fallback
 *  - `#EXTVLCOPT:http-user-agent=...`
 *  - tag comments & blank lines
 */
object M3uParser {

    /**
     * Group 1 is the key. The value comes from group 2 (double-quoted), group 3 (single-quoted) or
     * group 4 (unquoted, ending at whitespace or a comma). For example, `tvg-id="a b" x=1` yields
     * tvg-id to "a b" and x to "1".
     */
    private val attrRe = Regex("""([\w.\-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""")

    /** Parses an entire playlist body into [M3uPlaylist]. Empty/invalid input yields empty entries. */
    fun parse(text: String): M3uPlaylist {
        // CRLF and lone CR are turned into LF so that lines() gives one playlist line per element.
        val cleaned = text.replace("\r\n", "\n").replace('\r', '\n')
        val lines = cleaned.lines()

        var header: Map<String, String> = emptyMap()
        val entries = ArrayList<M3uEntry>(256)
        var i = 0
        // The pending values hold tag data seen since the last URL and are cleared once an entry
        // is built, so one channel's tags never carry into the next.
        var pendingMeta: String? = null
        var pendingDur: Double? = null
        var pendingAttrs: Map<String, String> = emptyMap()
        var pendingGroup: String? = null
        var pendingUa: String? = null
        var defaultTvgUrl: String? = null

        while (i < lines.size) {
            val raw = lines[i].trim()
            i++
            if (raw.isEmpty()) continue

            when {
                raw.startsWith("#EXTM3U", ignoreCase = true) -> {
                    // A later EXTM3U line replaces the header map rather than merging into it.
                    header = parseAttrs(raw.removePrefix("#EXTM3U"))
                    defaultTvgUrl = header.attr("url-tvg", "x-tvg-url", "tvg-url")
                }
                raw.startsWith("#EXTINF:", ignoreCase = true) -> {
                    val info = raw.substringAfter(':')
                    val (durStr, attrStr, name) = splitExtinf(info)
                    pendingDur = durStr.toDoubleOrNull()
                    pendingAttrs = parseAttrs(attrStr)
                    pendingMeta = name
                }
                // When present, this group takes priority over the group-title attribute in
                // buildEntry.
                raw.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    pendingGroup = raw.substringAfter(':').trim()
                }
                // Only the user-agent option is kept; other VLC options are dropped.
                raw.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val opt = raw.substringAfter(':')
                    if (opt.startsWith("http-user-agent=", ignoreCase = true)) {
                        pendingUa = opt.substringAfter('=').trim()
                    }
                }
                raw.startsWith("#") -> {
                    // comment - skip
                }
                // A URL becomes an entry only after an EXTINF. Any EXTINF sets pendingMeta to a
                // non-null string, even when the name is empty. EXTGRP or EXTVLCOPT values seen
                // without one stay pending until the next entry.
                pendingMeta != null || pendingAttrs.isNotEmpty() -> {
                    entries += buildEntry(
                        rawName = pendingMeta,
                        attrs = pendingAttrs,
                        duration = pendingDur,
                        groupTitle = pendingGroup,
                        userAgent = pendingUa,
                        url = raw,
                    )
                    pendingMeta = null
                    pendingDur = null
                    pendingAttrs = emptyMap()
                    pendingGroup = null
                    pendingUa = null
                }
                else -> {
                    // bare URL line without preceding #EXTINF — skip it.
                }
            }
        }

        return M3uPlaylist(tvgUrl = defaultTvgUrl, entries = entries, headerAttrs = header)
    }

    private fun buildEntry(
        rawName: String?,
        attrs: Map<String, String>,
        duration: Double?,
        groupTitle: String?,
        userAgent: String?,
        url: String,
    ): M3uEntry {
        // A missing or blank name falls back to the URL, so `#EXTINF:-1,` followed by a URL line
        // names the entry after that URL.
        val name = rawName?.trim().orEmpty().ifEmpty { url }
        // The timeshift attribute is used as a last resort here. Values that are not numbers give
        // null.
        val catchupDays = attrs.attr("catchup-days", "catchup_days", "timeshift")
            ?.toIntOrNull()
        return M3uEntry(
            name = name,
            url = url.trim(),
            durationSec = duration,
            tvgId = attrs.attr("tvg-id", "tvg_id"),
            tvgName = attrs.attr("tvg-name", "tvg_name"),
            tvgLogo = attrs.attr("tvg-logo", "tvg_logo", "logo"),
            groupTitle = groupTitle ?: attrs.attr("group-title", "group_title"),
            catchup = attrs.attr("catchup", "catchup-type"),
            catchupDays = catchupDays,
            catchupSource = attrs.attr("catchup-source", "catchup_source"),
            timeshift = attrs.attr("timeshift"),
            userAgent = userAgent ?: attrs.attr("user-agent", "http-user-agent"),
            extras = attrs,
        )
    }

    /** Splits `EXTINF:` body into `(duration, attrSection, displayName)`. */
    internal fun splitExtinf(body: String): Triple<String, String, String> {
        var inQuote = false
        var quoteChar: Char = ' '
        var commaIdx = -1
        for (idx in body.indices) {
            val c = body[idx]
            when {
                // Quote tracking stops a comma inside an attribute value from ending the attribute
                // section. A quote of the other kind inside an open quote is ignored.
                c == '"' || c == '\'' -> if (!inQuote) { inQuote = true; quoteChar = c } else if (c == quoteChar) { inQuote = false }
                c == ',' && !inQuote -> { commaIdx = idx; break }
            }
        }
        // Without a comma there are no attributes. The duration text is everything before the
        // first space, and the whole body becomes the name: "-1 foo" gives "-1" and "foo" is not
        // split off.
        if (commaIdx < 0) {
            val head = body.substringBefore(' ')
            val attrs = ""
            return Triple(head, attrs, body.trim())
        }
        // The part before the first unquoted comma is `<dur>` optionally followed by attributes.
        val head = body.substring(0, commaIdx).trim()
        // For example, `-1 tvg-id="a",News` gives duration "-1", attributes `tvg-id="a"` and name
        // "News".
        val firstSpace = head.indexOfFirst { it == ' ' || it == '\t' }
        val name = body.substring(commaIdx + 1).trim()
        return if (firstSpace < 0) {
            Triple(head, "", name)
        } else {
            Triple(head.substring(0, firstSpace), head.substring(firstSpace + 1), name)
        }
    }

    internal fun parseAttrs(segment: String): Map<String, String> {
        if (segment.isBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (m in attrRe.findAll(segment)) {
            val key = m.groupValues[1].lowercase()
            // An empty match falls through to the next group. A duplicate key keeps its last
            // value, at the first key's position.
            val value = m.groupValues[2].ifEmpty { m.groupValues[3].ifEmpty { m.groupValues[4] } }
            out[key] = value
        }
        return out
    }
}

/**
 * Returns the first non-blank value among the keys, in the order given. Keys are lowercased to
 * match parseAttrs.
 */
internal fun Map<String, String>.attr(vararg keys: String): String? {
    for (k in keys) this[k.lowercase()]?.let { if (it.isNotBlank()) return it }
    return null
}

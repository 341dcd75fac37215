/*
 * Memoizes a string-to-timestamp parse function, caching null results as well, and evicts the
 * least recently used entry once more than 4096 are held.
 */
package tv.q.player.data.remote.epg

class XmltvTimeCache(private val parse: (String) -> Long?) {
    // Access-ordered map, so the first key is the least recently used one
    private val values = LinkedHashMap<String, Long?>(256, 0.75f, true)

    operator fun get(raw: String?): Long? {
        if (raw == null) return null
        if (values.containsKey(raw)) return values[raw]
        val parsed = parse(raw)
        values[raw] = parsed
        if (values.size > 4096) {
            values.remove(values.keys.first())
        }
        return parsed
    }
}

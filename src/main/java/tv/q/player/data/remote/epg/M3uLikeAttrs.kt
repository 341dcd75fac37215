/*
 * Extracts every key="value" pair from a string into a map with lowercased keys; a repeated key
 * keeps its last value.
 */
package tv.q.player.data.remote.epg

object M3uLikeAttrs {
    private val attributePattern = Regex("""([\w.-]+)\s*=\s*"([^"]*)"""")

    fun parse(s: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        attributePattern.findAll(s).forEach { matchResult ->
            val key = matchResult.groupValues[1].lowercase()
            val value = matchResult.groupValues[2]
            map[key] = value
        }
        return map
    }
}

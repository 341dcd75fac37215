/*
 * Wraps an id/name resolver so that a repeated pair is answered from memory.
 */
package tv.q.player.data.repo

/**
 * Memoizes resolver results by (xmltvId, xmltvName); stops adding entries once it holds 30,000.
 */
class EpgMatchCache(private val resolve: (id: String, name: String?) -> String?) {
    private val results = HashMap<Pair<String, String?>, String?>()

    fun resolve(id: String, name: String?): String? {
        val key = id to name
        // containsKey lets cached null misses return without resolving again.
        return if (results.containsKey(key)) results[key]
        else resolve.invoke(id, name).also { if (results.size < 30_000) results[key] = it }
    }
}

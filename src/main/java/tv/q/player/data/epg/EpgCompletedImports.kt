/*
 * Records which guide sources finished importing. Each entry is stamped with a rising revision and
 * its hour window, so callers can tell whether a completion came after their request.
 */
package tv.q.player.data.epg

/** In-memory success ledger for idempotent callers. */
class EpgCompletedImports {
    private data class Completed(val revision: Long, val hours: Int)

    private var current = 0L
    private val sources = LinkedHashMap<String, Completed>()

    @Synchronized
    fun revision(): Long = current

    @Synchronized
    fun completed(source: String, hours: Int) {
        // Removing first moves a repeated source to the newest end, so trimming drops the oldest.
        sources.remove(source)
        current += 1
        sources[source] = Completed(current, hours)
        // Keep only the 48 most recently completed sources.
        while (sources.size > 48) sources.remove(sources.keys.first())
    }

    @Synchronized
    fun satisfies(source: String, hours: Int, requestedRevision: Long): Boolean {
        val completed = sources[source] ?: return false
        // A caller holding revision 3 needs stamp 4 or later and at least as many hours.
        return completed.revision > requestedRevision && completed.hours >= hours
    }
}

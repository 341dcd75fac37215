/*
 * Wraps an EpgMatch.Index so its resolve lookup can be passed wherever a two-argument function is
 * expected.
 */
package tv.q.player.data.repo

/** Exposes [EpgMatch.Index.resolve] as a function value. */
internal class MatchCacheResolver(private val index: EpgMatch.Index) : (String, String?) -> String? {
    override fun invoke(key: String, fullKey: String?): String? = index.resolve(key, fullKey)
}

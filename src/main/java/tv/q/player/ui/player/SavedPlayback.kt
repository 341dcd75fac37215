/*
 * Decides whether a saved entry opened from Recordings or My List may bypass the catalog lock.
 */
package tv.q.player.ui.player

/**
 * Example: a blank URL skips the lock under recordings but not under mylist; any other source
 * never skips.
 */
object SavedPlayback {
    /**
     * Local (non-http) entries in Recordings or My List skip the
     * catalog lock; remote URLs take the normal path.
     */
    fun skipsCatalogLock(
        source: String,
        url: String,
    ): Boolean =
        when (source) {
            "recordings" -> !url.startsWith("http", ignoreCase = true)
            "mylist" -> url.isNotBlank() && !url.startsWith("http", ignoreCase = true)
            else -> false
        }
}

/*
 * Runs catalog searches for the active playlist on the IO dispatcher and drops results from hidden
 * categories and, when parental control is on, adult-looking categories and items. User text is
 * trimmed, length-checked and escaped into a LIKE contains pattern before it reaches the catalog
 * DAO. A live channel title is turned into a query and matched against movies and series, and
 * LiveVodMatch picks one of the candidates. Recorded searches go to the settings store and, if a
 * playlist is active, to the catalog.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.ui.player.LiveVodMatch

class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
) {
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

    suspend fun recordSearch(query: String): Unit = withContext(Dispatchers.IO) {
        val clean = query.trim()
        if (clean.length < 2) return@withContext
        settings.rememberSearch(clean)
        // The settings store is updated even when no playlist is active; only the catalog record
        // needs one.
        playlists.active()?.let { catalog.recordRecentSearch(it.id, clean) }
    }
}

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

    suspend fun searchVodKind(kind: String, query: String, limit: Int = 120): List<VodItem> = withContext(Dispatchers.IO) {
        val p = playlists.active() ?: return@withContext emptyList<VodItem>()
        val normalized = query.trim()
        // Queries shorter than two characters after trimming return empty without touching the
        // catalog, so " a " becomes "a" and yields nothing.
        if (normalized.length < 2) return@withContext emptyList<VodItem>()
        val blocked = hiddenCategoryIds.first().toMutableSet()
        val parentalEnabled = settings.parentalEnabled.first()
        // Category names are tested with a null second argument, and every matching category id
        // joins the blocked set, so both the categoryId check and the item text check apply below.
        if (parentalEnabled) catalog.categories(p.id, kind).filter { looksAdult(it.name, null) }.forEach { blocked.add(it.id) }
        searchVisiblePages(
            limit = limit,
            fetchPage = { offset -> catalog.searchVodKind(p.id, kind, likeContains(normalized), limit, offset).map { it.toModel() } },
            isVisible = { item -> item.categoryId !in blocked && !(parentalEnabled && looksAdult(item.genre, item.name)) },
        )
    }

    // ── Live → VOD suggestion (active playlist only) ───────────────────────────
    /** Busca a melhor faixa VOD (filmes e séries) para um nome de canal ao vivo.
     *  Query curta (<3), categorias ocultas e, com parental ativo, conteúdo
     *  adulto ficam de fora. */
    suspend fun liveVodSuggestion(
        playlistId: String,
        title: String,
    ): VodItem? = withContext(Dispatchers.IO) {
        // Returns null unless the requested playlist id is also the active playlist.
        val playlist = playlists.active()?.takeIf { it.id == playlistId } ?: return@withContext null
        val query = LiveVodMatch.query(title)
        if (query.length < 3) return@withContext null
        val parentalEnabled = settings.parentalEnabled.first()
        val blocked = hiddenCategoryIds.first().toMutableSet()
        if (parentalEnabled) listOf("MOVIE", "SERIES").forEach { kind ->
            catalog.categories(playlist.id, kind).filter { looksAdult(it.name, null) }.forEach { blocked.add(it.id) }
        }
        fun visible(items: List<VodItem>) = items.filter { item ->
            item.categoryId !in blocked && !(parentalEnabled && looksAdult(item.genre, item.name))
        }
        val likePattern = likeContains(query)
        val candidates = mutableListOf<VodItem>()
        // MOVIE is queried before SERIES, so candidates reach choose with movies first, then
        // series.
        listOf("MOVIE", "SERIES").forEach { kind ->
            val pool = catalog.searchVodKind(
                playlistId = playlist.id,
                kind = kind,
                query = likePattern,
                limit = 121,
            )
            // 121 ou mais resultados: busca ampla demais, aborta sem sugestão.
            if (pool.size >= 121) return@withContext null
            candidates += visible(pool.map { it.toModel() })
        }
        LiveVodMatch.choose(title, candidates)
    }

    /** Escapes %, _ and \ so user input matches literally inside a LIKE '%…%' pattern. */
    private fun likeContains(raw: String): String = buildString(raw.length + 8) {
        raw.forEach {
            when (it) {
                '%', '\\', '_' -> { append('\\'); append(it) }
                else -> append(it)
            }
        }
    }.let { "%${it}%" }

    suspend fun recordSearch(query: String): Unit = withContext(Dispatchers.IO) {
        val clean = query.trim()
        // This uses the same two-character floor as searchVodKind, so shorter queries are never
        // remembered.
        if (clean.length < 2) return@withContext
        settings.rememberSearch(clean)
        // The settings store is updated even when no playlist is active; only the catalog record
        // needs one.
        playlists.active()?.let { catalog.recordRecentSearch(it.id, clean) }
    }
}

/*
 * Wraps the playlist, catalog and prefs DAOs and the settings behind suspend functions that each
 * switch to Dispatchers.IO, so callers may invoke them from the main thread. Pin state lives in
 * per-category pref rows. Live and VOD plays share one zap history, told apart by mediaType, and
 * every insert is followed by a trim. The VOD category lookups read only the active playlist, so
 * they return null until one is active.
 */
package tv.q.player.data.repo

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.local.ZapEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    container: AppContainer,
) {
    private val settings = container.settings
    private val playlists = container.database.playlistDao()
    private val catalog = container.database.catalogDao()
    private val prefs = container.database.prefsDao()

    /**
     * Each call builds a new client. The DNS, the 20 s connect timeout and the 60 s read timeout
     * are set before PlaylistRouting.decorate receives the built client.
     */
    companion object {
        /** HTTP client with the app's DNS and routing applied. */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        )
    }

    /** Pin/unpin a category. */
    suspend fun pinCategory(id: String, pin: Boolean): Unit = withContext(Dispatchers.IO) {
        val cur = prefs.pref(id)
        if (!pin) {
            // Unpinning a category that has no row does nothing.
            if (cur == null) return@withContext
            // A hidden category keeps its pref row; otherwise the row is no longer needed.
            if (cur.hidden) prefs.upsertPref(cur.copy(pinned = false, updatedAt = System.currentTimeMillis()))
            else prefs.deletePref(id)
        } else {
            // An existing row keeps its other fields and only changes pinned and updatedAt. A
            // missing row is created with the current time.
            val next = cur?.copy(pinned = true, updatedAt = System.currentTimeMillis())
                ?: CategoryPrefEntity(id, false, true, System.currentTimeMillis())
            prefs.upsertPref(next)
        }
    }

    suspend fun recordZap(ch: Channel): Result<Unit> = withContext(Dispatchers.IO) {
        prefs.upsertZap(
            ZapEntity(
                id = ch.id,
                playlistId = ch.playlistId,
                categoryId = ch.categoryId,
                mediaType = "LIVE",
                name = ch.name,
                logo = ch.logo,
                streamUrl = ch.streamUrl,
                watchedAt = System.currentTimeMillis(),
            )
        )
        // Trimming runs after the upsert, so the new zap already exists when the history is
        // pruned.
        prefs.trimZaps()
        // Only a failure in settings becomes a failed Result. An exception from the DAO calls
        // above propagates to the caller. A null categoryId is stored as an empty string.
        runCatching { settings.rememberLivePosition(ch.playlistId, ch.categoryId.orEmpty(), ch.id) }
    }

    /**
     * Records the played VOD in the same recent history that zaps use. The live
     * position is left untouched.
     */
    suspend fun recordVodPlay(item: VodItem) = withContext(Dispatchers.IO) {
        // mediaType is the enum name of the kind, which is the string that lastVodCategory filters
        // on.
        prefs.upsertZap(
            ZapEntity(
                id = item.id,
                playlistId = item.playlistId,
                categoryId = item.categoryId,
                mediaType = item.kind.name,
                name = item.name,
                logo = item.poster,
                streamUrl = item.streamUrl,
                watchedAt = System.currentTimeMillis(),
            )
        )
        prefs.trimZaps()
    }

    /**
     * Category of the most recently played item of the given kind in the active
     * playlist. Null if there is no active playlist or nothing with a category was played.
     */
    suspend fun lastVodCategory(kind: String): String? = withContext(Dispatchers.IO) {
        val activeId = playlists.active()?.id ?: return@withContext null
        // first() takes a single snapshot of the flow, and only the newest 8 zaps are scanned. If
        // all 8 lack a category, the result is null even when older zaps have one.
        prefs.observeZaps(activeId, kind, limit = 8).first()
            .firstOrNull { !it.categoryId.isNullOrBlank() }
            ?.categoryId
    }

    /**
     * Category with the most content of the given kind in the active playlist, skipping
     * hidden categories. Null if there is no active playlist or no such category.
     */
    suspend fun topVodCategory(kind: String): Category? = withContext(Dispatchers.IO) {
        val active = playlists.active() ?: return@withContext null
        val hidden = prefsHiddenSnapshot()   // hidden is invisible: it doesn't win the default
        // Only 8 candidates are fetched. If all 8 are hidden, the result is null even when a
        // lower-ranked visible category exists.
        val top = catalog.topVodCategories(active.id, kind, limit = 8).firstOrNull { it.id !in hidden }
        // MediaKind.valueOf throws IllegalArgumentException when kind is not exactly a MediaKind
        // name.
        top?.let { t ->
            Category(t.id, t.playlistId, t.remoteId, t.name, MediaKind.valueOf(kind), t.sortOrder)
        }
    }

}

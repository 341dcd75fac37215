/*
 * Refreshes a stored catalog item's metadata from its Xtream provider and writes the merged result
 * back. refreshVodInfo loads the item and its playlist through the DAOs, builds an API client, and
 * fetches movie or series info by the item's kind. It overlays the provider's non-null fields on
 * the stored row and applies the update under that playlist's mutation lock. Series responses go
 * through a cache shared by all calls on this instance.
 */
package tv.q.player.data.repo

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.model.VodItem
import tv.q.player.data.remote.xtream.XtreamSeriesInfo
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    appScope: CoroutineScope,
    iptvDir: File,
    val playlists: PlaylistDao,
    val catalog: CatalogDao,
) {
    companion object {
        /**
         * The client resolves names through QDns, allows 20 seconds to connect and 60 to read, and
         * follows redirects; PlaylistRouting.decorate wraps it before it is returned.
         */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build(),
        )
    }
    private val seriesInfoCache = SeriesInfoCache<XtreamSeriesInfo>()
    /**
     * Locks are taken per playlist id, so writes to one playlist are serialized while other
     * playlists proceed.
     */
    internal val catalogMutationLocks = CatalogMutationLocks()

    /**
     * Refreshes the item's metadata from its Xtream provider. Fields the provider does not
     * supply keep their stored values; items of other playlist types are returned unchanged.
     */
    suspend fun refreshVodInfo(vodId: String): VodItem? = withContext(Dispatchers.IO) {
        // An unknown id is the only case that returns null; every later early exit returns the
        // stored item as a model.
        val current = catalog.vodById(vodId) ?: return@withContext null
        val playlist = playlists.byId(current.playlistId)
            ?: return@withContext current.toModel()
        if (playlist.type != "XTREAM") return@withContext current.toModel()
        // A missing server, username or password means no request is made.
        val api = xtreamApi(
            playlist.server ?: return@withContext current.toModel(),
            playlist.userAgent,
            playlist.id,
        )
        val username = playlist.username ?: return@withContext current.toModel()
        val password = playlist.password ?: return@withContext current.toModel()
        // The same key feeds both the series cache key and applyVodUpdate.
        val playlistKey = PlaylistSourceKey.of(playlist)
        val fresh = when (current.kind) {
            "MOVIE" -> {
                // runCatching turns any failure into null info, so every field keeps its stored
                // value.
                val info = runCatching { api.vodInfo(username, password, current.remoteId).info }.getOrNull()
                current.copy(
                    plot = info?.plot?.takeUnless { it.isNullOrBlank() }
                        ?: info?.description?.takeUnless { it.isNullOrBlank() }
                        ?: current.plot,
                    genre = info?.genre ?: current.genre,
                    duration = info?.duration ?: current.duration,
                    poster = VodArtwork.pick(info?.movie_image, current.poster),
                    backdrop = info?.backdrop_path?.firstOrNull() ?: current.backdrop,
                    rating = info?.rating ?: current.rating,
                    year = info?.releasedate ?: current.year,
                    youtubeTrailer = info?.youtube_trailer ?: current.youtubeTrailer,
                )
            }
            "SERIES" -> {
                // Cancellation is rethrown; any other failure falls back to the stored values.
                val info = try {
                    // The key is the playlist key and remote id joined by a slash, e.g. "k/42", so
                    // equal remote ids on different playlists stay apart.
                    seriesInfoCache.get(playlistKey + "/" + current.remoteId) {
                        seriesInfoBody(api, username, password, current)
                    }.info
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Only plot is checked for blank; other fields are replaced by any non-null
                // provider value, even an empty one.
                current.copy(
                    plot = info?.plot?.takeUnless { it.isNullOrBlank() } ?: current.plot,
                    genre = info?.genre ?: current.genre,
                    poster = VodArtwork.pick(info?.cover, current.poster),
                    backdrop = info?.backdrop_path?.firstOrNull() ?: current.backdrop,
                    rating = info?.rating ?: current.rating,
                    year = info?.releaseDate ?: current.year,
                    youtubeTrailer = info?.youtube_trailer ?: current.youtubeTrailer,
                )
            }
            else -> current
        }
        // The network fetch above runs outside the lock, so only the write waits on other writers
        // to this playlist.
        catalogMutationLocks.withPlaylist(playlist.id) {
            applyVodUpdate(playlist, playlistKey, vodId, fresh, current)
        }
    }

}

/*
 * Loads a series' episode list, preferring fresh data from an Xtream server and falling back to
 * the episodes stored in the local catalog. The series' catalog row and its playlist pick the
 * path: non-Xtream playlists and failed fetches return stored episodes. A successful fetch is
 * turned into entities, merged with stored rows of the same id, and written back. Series info is
 * cached per playlist source and remote series id, and writes run under a per-playlist lock.
 */
package tv.q.player.data.repo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.model.Episode
import tv.q.player.data.remote.xtream.XtreamSeriesInfo
import tv.q.player.data.remote.xtream.XtreamUrls

class QRepository(
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao
) {
    private val catalogMutationLocks = CatalogMutationLocks()
    private val seriesInfoCache = SeriesInfoCache<XtreamSeriesInfo>()

    // ---- Episodes ---------------------------------------------------------------------
    suspend fun episodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        // Read first so they can serve as the fallback and as the merge source for fresh entities.
        val cachedEpisodes = catalog.episodes(seriesId)
        val vod = catalog.vodById(seriesId) ?: return@withContext emptyList()
        val entity = playlists.byId(vod.playlistId) ?: return@withContext emptyList()
        if (entity.type != "XTREAM") {
            return@withContext cachedEpisodes.map { it.toModel() }
        }
        val server = entity.server ?: return@withContext emptyList()
        val api = xtreamApi(server, entity.userAgent, entity.id)
        val playlistKey = PlaylistSourceKey.of(entity)
        val remoteEpisodes = try {
            // Key joins the playlist source key and the remote series id, so the same series on
            // different sources is cached separately.
            seriesInfoCache.get("$playlistKey/${vod.remoteId}") {
                seriesInfoLoader(api, entity, vod)
            }.episodes
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of taking the cached
            // fallback.
            throw e
        } catch (e: Exception) {
            // Fall back to the cached episodes when the series info can't be loaded.
            null
        }
        if (remoteEpisodes == null) {
            // A failed fetch with nothing stored is an error rather than an empty list.
            if (cachedEpisodes.isEmpty()) throw IllegalStateException("Episode list could not be loaded")
            return@withContext cachedEpisodes.map { it.toModel() }
        }
        val existingById = cachedEpisodes.associateBy { it.id }
        val fresh = buildList {
            remoteEpisodes.forEach { (seasonRaw, episodes) ->
                val season = seasonRaw.toIntOrNull() ?: episodes.firstOrNull()?.season ?: 1
                episodes.forEach { episode ->
                    val episodeId = episode.id ?: return@forEach
                    val extension = episode.container_extension ?: "mp4"
                    // Playlist "p1" and episode "77" give "p1-ep-77", the id used to find the
                    // stored row to merge.
                    val qid = "${entity.id}-ep-$episodeId"
                    add(
                        EpisodeMetadata.merge(
                            EpisodeEntity(
                                id = qid,
                                seriesId = seriesId,
                                playlistId = entity.id,
                                remoteId = episodeId,
                                season = episode.season ?: season,
                                number = episode.episode_num ?: 0,
                                title = episode.title ?: "Episode ${episode.episode_num}",
                                plot = episode.info?.descriptionText(),
                                artwork = VodArtwork.pick(episode.info?.movie_image),
                                durationSec = episode.info?.duration,
                                streamUrl = XtreamUrls.series(
                                    server = server,
                                    username = entity.username!!,
                                    password = entity.password!!,
                                    episodeId = episodeId,
                                    extension = extension
                                )
                            ),
                            existingById[qid]
                        )
                    )
                }
            }
        }
        // Replace the stored episodes while holding the playlist's mutation lock.
        catalogMutationLocks.withPlaylist(entity.id) {
            // The stored episodes are replaced inside the lock, so other catalog writes for this
            // playlist cannot interleave.
            replaceEpisodes(entity, playlistKey, remoteEpisodes, seriesId, fresh)
            fresh.map { it.toModel() }
        }
    }

    /**
     * Reads only the local catalog, with no network call.
     */
    suspend fun cachedEpisodes(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        catalog.episodes(seriesId).map { it.toModel() }
    }

}

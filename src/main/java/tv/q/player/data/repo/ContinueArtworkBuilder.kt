/*
 * Turns saved progress into Continue Watching rows in two passes that share one series cache. The
 * first pass keeps in-progress movies and episodes and resolves each episode's artwork through the
 * catalog. The second pass matches all stored episode progress to catalog episodes and builds one
 * card per series. Single episodes whose series received a card are then removed, and the result
 * is sorted newest first.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem
import tv.q.player.ui.player.ContinueSeries
import tv.q.player.ui.player.VodWatch

/**
 * Builds Continue Watching artwork rows for movies, series cards and
 * episodes.  Episodes with progress are grouped into one series card per
 * series, series metadata is cached between lookups, and episodes are
 * fetched by id in chunks.
 */
internal class ContinueArtworkBuilder(
    private val rows: List<ProgressEntity>,
    private val repository: QRepository,
    private val playlist: Playlist?,
) {
    suspend fun build(): List<ContinueArtworkRow> {
        // Null lookups are also stored here, so a series that is missing from the catalog is
        // queried only once during the first pass.
        val vodCache = mutableMapOf<String, VodItem?>()
        val models = rows.map(ProgressEntity::toModel)

        // Series rows are skipped in this pass; only items that VodWatch still counts as in
        // progress and that playback allows go on.
        val regular = models
            .filter { it.kind != MediaKind.SERIES && VodWatch.inContinue(VodWatch.of(it)) }
            .filter { repository.playbackAllowed(it.itemId, it.kind.name) }
            .mapNotNull { item ->
                if (item.kind != MediaKind.EPISODE) {
                    // Non-episode items become rows without any catalog lookup.
                    ContinueArtworkRow(item)
                } else {
                    val episode = repository.catalog.episode(item.itemId)
                    val episodeModel = episode?.toModel()
                    val series = episodeModel?.let { current ->
                        if (current.seriesId !in vodCache) {
                            vodCache[current.seriesId] = repository.catalog.vodById(current.seriesId)?.toModel()
                        }
                        vodCache[current.seriesId]
                    }
                    // A null from resolve drops the row; seriesId is set again on the returned
                    // item so the final filter can match it against series cards.
                    ContinueArtwork.resolve(
                        item = item.copy(seriesId = episodeModel?.seriesId),
                        episode = episodeModel,
                        parent = series,
                        source = playlist?.id,
                    )?.let { it.copy(item = it.item.copy(seriesId = episodeModel?.seriesId)) }
                }
            }

        // This reads every stored episode position from the library, independent of the rows
        // passed in.
        val episodePositions = repository.library.episodeProgress()
            .map(ProgressEntity::toModel)
        val episodeIds = episodePositions.map { it.itemId }.distinct()
        val episodesById = buildList {
            // For example, 1000 ids become three queries of 400, 400 and 200.
            episodeIds.chunked(400).forEach { chunk ->
                addAll(repository.catalog.episodesByIds(chunk))
            }
        }.associateBy { it.id }
        val episodes = episodePositions.mapNotNull { item ->
            val episode = episodesById[item.itemId]?.toModel() ?: return@mapNotNull null
            // Episodes from another playlist or with a different stream URL pair with null and are
            // removed by the next filter, so later code treats the second element as non-null.
            item to episode.takeIf {
                it.playlistId == playlist?.id && it.streamUrl == item.streamUrl
            }
        }.filter { it.second != null }

        val seriesCards = episodes
            .groupBy { it.second!!.seriesId }
            .mapNotNull { (seriesId, entries) ->
                val episodeModels = repository.catalog.episodes(seriesId).map(EpisodeEntity::toModel)
                // Series cached as null, or not seen in the first pass, are queried again.
                val series = vodCache[seriesId] ?: repository.catalog.vodById(seriesId)?.toModel()
                // A null offer, or a card whose playback is not allowed, yields no row for that
                // series.
                ContinueSeries.offer(
                    episodes = episodeModels,
                    progress = entries.map { it.first },
                    seriesTitle = series?.name.orEmpty(),
                    artwork = series?.poster,
                )?.takeIf { repository.playbackAllowed(it.itemId, it.kind.name) }
                    ?.let(::ContinueArtworkRow)
            }

        // Single episodes of series that already have a series card are dropped
        return (
            regular.filterNot { it.item.kind == MediaKind.EPISODE && it.item.seriesId in episodes.map { value -> value.second!!.seriesId }.toSet() } +
                seriesCards
            )
            .sortedByDescending { it.item.updatedAt }
    }
}

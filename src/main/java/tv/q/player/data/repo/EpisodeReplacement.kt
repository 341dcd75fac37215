/*
 * Stores a series' fetched episode rows and reads the stored list back, but only while the
 * playlist still has the source key the fetch started with.
 */
package tv.q.player.data.repo

import java.util.ArrayList
import java.util.concurrent.CancellationException

import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Episode
import tv.q.player.data.remote.xtream.XtreamEpisode

/**
 * Stores the series' episodes and returns them; aborts if the playlist's source
 * changed in the meantime.
 */
internal suspend fun replaceEpisodes(
    repository: QRepository,
    playlist: PlaylistEntity,
    sourceKey: String,
    providerEpisodes: Map<String, List<XtreamEpisode>>,
    seriesId: String,
    entities: ArrayList<EpisodeEntity>
): List<Episode> {
    // A deleted playlist yields null, which never equals sourceKey, so it cancels as well.
    if (repository.playlists.byId(playlist.id)?.let(PlaylistSourceKey::of) != sourceKey) {
        throw CancellationException("Source changed")
    }
    // One episode with a null or blank id in any season is enough to switch to upsert-only mode.
    val missingIds = providerEpisodes.values.any { episodes ->
        episodes.any { it.id.isNullOrBlank() }
    }
    if (missingIds) {
        // Some provider episodes lack an id: only upsert the rows.
        if (entities.isNotEmpty()) repository.catalog.upsertEpisodes(entities)
    } else {
        // Merging by series id happens only when every provider episode has an id.
        repository.catalog.mergeEpisodes(seriesId, entities)
    }
    // The result is read back from storage, so it covers all stored episodes of the series, not
    // just entities.
    return repository.catalog.episodes(seriesId).map(EpisodeEntity::toModel)
}

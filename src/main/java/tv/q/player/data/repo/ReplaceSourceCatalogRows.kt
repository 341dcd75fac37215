/*
 * Rewrites one playlist's stored catalog. It backfills VOD history and binds the history
 * namespace, then replaces live rows, reloads VOD, drops episodes and EPG, saves the playlist and
 * evicts that playlist's in-memory caches.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity

/**
 * The history binding reads the stored row before p is upserted, so a playlist id with no stored
 * row gets no binding.
 */
internal suspend fun replaceSourceCatalogRows(
    repo: QRepository,
    p: PlaylistEntity,
    categories: List<CategoryEntity>,
    channels: List<ChannelEntity>,
    vod: List<VodEntity>,
) {
    // Backfill VOD history before the catalog rows are replaced.
    repo.backfillVodHistory()
    // Bind the history namespace to the stored source's stable key.
    repo.playlists.byId(p.id)?.let { refreshed ->
        repo.prefs.bindHistorySource(
            p.id,
            "q-history-source:${PlaylistSourceKey.of(refreshed)}",
        )
    }
    repo.catalog.replaceLive(p.id, categories, channels)
    // Clearing before the upsert means VOD and episode rows missing from the new list do not
    // survive.
    repo.catalog.clearVod(p.id)
    repo.catalog.clearEpisodes(p.id)
    // Upsert VOD rows in batches of 400.
    for (batch in vod.chunked(400)) repo.catalog.upsertVod(batch)
    repo.epg.clear(p.id)
    repo.playlists.upsert(p)

    // Evict in-memory caches that belong to this playlist.
    repo.lastVod.keys.removeAll { it.startsWith("${p.id}|") }
    if (repo.lastLiveCatsPlaylist == p.id) {
        repo.lastLiveCats = emptyList(); repo.lastLiveCatsPlaylist = null
    }
    // The trailing bar keeps playlist 7 from matching playlist 70, because "70|x" does not start
    // with "7|".
    repo.lastLiveChKey?.let { if (it.startsWith("${p.id}|")) {
        repo.lastLiveCh = emptyList(); repo.lastLiveChKey = null
    } }
}

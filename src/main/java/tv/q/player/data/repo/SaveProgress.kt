/*
 * Saves playback progress for non-live items. Under progressMutex, a save whose epoch no longer
 * matches progressEpoch is dropped; otherwise one transaction reads the prior row, merges it with
 * the new position through VodWatch.retain, writes the row and its history entry, and for episodes
 * mirrors the position onto a series row.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.MediaKind
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark

/** Saves playback progress for a non-live item under the progress lock, inside one transaction. */
internal suspend fun QRepository.saveProgress(
    kind: MediaKind,
    epoch: Long,
    id: String,
    positionMs: Long,
    durationMs: Long,
    title: String,
    artwork: String,
    streamUrl: String,
) {
    if (kind == MediaKind.LIVE) return
    // Holding the mutex keeps the epoch check and the write together, so no other save under this
    // lock can slip in between.
    progressMutex.withLock {
        // Skip the save if the progress epoch for this id has changed since the save began.
        if (epoch != progressEpoch(id)) return@withLock
        db.withTransaction {
            // Sticky "Watched": once this movie/episode is marked watched, a later save never
            // regresses it.
            val prior = library.progress(id)
            if (VodWatch.of(prior?.positionMs, prior?.durationMs ?: 0) == WatchMark.Watched) return@withTransaction
            // Both pos and dur come from retain, so the stored values can differ from the
            // caller's.
            val (pos, dur) = VodWatch.retain(prior?.positionMs, prior?.durationMs ?: 0, positionMs, durationMs)
            val row = ProgressEntity(id, kind.name, pos, dur, System.currentTimeMillis(), title, artwork, streamUrl)
            library.upsertProgress(row)
            // History is written in the same transaction, so a rollback discards it along with the
            // progress row.
            recordProgressHistory(row)
            // Watching an episode also upserts a progress row for its series, resolved against
            // the catalog, falling back to the episode's title and artwork.
            if (kind == MediaKind.EPISODE) {
                // An episode missing from the catalog still keeps its own row; only the series row
                // is skipped.
                val ep = catalog.episode(id) ?: return@withTransaction
                val series = catalog.vodById(ep.seriesId)
                library.upsertProgress(
                    ProgressEntity(
                        ep.seriesId,
                        "SERIES",
                        pos,
                        dur,
                        System.currentTimeMillis(),
                        series?.name ?: title,
                        series?.poster ?: artwork,
                        // The series row launches from the series' own stream URL, or none.
                        series?.streamUrl.orEmpty(),
                    ),
                )
            }
        }
    }
}

/*
 * Loads the stored progress for a media id inside one database transaction, and resets it to zero
 * when playback should start over. When a reset happens, it then bumps a per-id epoch while
 * holding a lock on progressEpochs. The returned PreparedProgress carries the item, that epoch and
 * the reset flag.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import tv.q.player.data.model.MediaKind
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark

 suspend fun QRepository.preparedProgressFor(
    requestContext: CoroutineContext,
    id: String,
    kind: MediaKind,
    fromStart: Boolean,
): QRepository.PreparedProgress {
    var reset = false
        val item = db.withTransaction {
            requestContext.ensureActive()

            val current = library.progress(id)
            // Operator precedence reads this as (not fromStart and not LIVE and not Watched) or
            // LIVE, so live items always keep their progress. For example, a movie that VodWatch
            // marks Watched, with fromStart false, is reset.
            val preserve = !fromStart && kind != MediaKind.LIVE &&
                VodWatch.of(current?.positionMs, current?.durationMs ?: 0L) != WatchMark.Watched ||
                kind == MediaKind.LIVE

            reset = !preserve
            (if (reset) {
                // The old entry is recorded to history before it is overwritten.
                current?.let { recordProgressHistory(it) }
                val replacement = current?.copy(
                    positionMs = 0L,
                    updatedAt = System.currentTimeMillis(),
                )?.also { library.upsertProgress(it) }
                if (kind == MediaKind.EPISODE) {
                    // Resetting an episode also zeroes its series bookmark, if one exists.
                    catalog.episode(id)?.let { episode ->
                        val bookmark = library.progress(episode.seriesId)?.copy(
                            positionMs = 0L,
                            updatedAt = System.currentTimeMillis(),
                        )
                        bookmark?.let { library.upsertProgress(it) }
                    }
                }

                replacement?.toModel()
            } else {
                current?.toModel()
            }).also { requestContext.ensureActive() }
        }

        // A reset starts a new progress epoch for this id.
        val session = synchronized(progressEpochs) {
            if (reset) {
                progressEpochs[id] = progressEpoch(id) + 1L
            }
            progressEpoch(id)
        }
        return QRepository.PreparedProgress(item, session, reset)
    }

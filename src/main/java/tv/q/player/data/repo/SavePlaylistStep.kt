/*
 * Checks an edited playlist against its stored row and persists it, by a plain upsert or, when the
 * source differs, by a from-scratch refresh followed by EPG ingest scheduling. Errors come back as
 * Result.failure instead of being thrown.
 */
package tv.q.player.data.repo

import java.util.concurrent.CancellationException
import tv.q.player.data.local.PlaylistEntity

/** Saves an edited playlist, refreshing its source when the source changed. */
internal class SavePlaylistStep(
    private val repository: QRepository,
    private val updated: PlaylistEntity,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> {
        val current = repository.playlists.byId(updated.id)
            ?: return Result.failure(IllegalArgumentException("Playlist not found"))

        // DEMO playlists are rejected even when the type is unchanged.
        if (current.type != updated.type || current.type == "DEMO")
            return Result.failure(IllegalArgumentException("Playlist type cannot change"))

        val trusted = PlaylistEdit.forSave(current, updated)
        // Without a source change only the row is replaced, and no refresh or EPG ingest runs.
        if (!PlaylistEdit.sourceChanged(current, trusted)) {
            repository.playlists.upsert(trusted)
            return Result.success(Unit)
        }
        return try {
            // Types other than XTREAM and M3U hit error, which the catch below returns as a
            // failure.
            when (trusted.type) {
                "XTREAM" -> repository.refreshXtream(trusted, ingestEpgNow = false, replaceSource = true)
                "M3U" -> repository.refreshM3u(trusted, replaceSource = true)
                else -> error("Unsupported playlist type")
            }
            repository.scheduleEpgIngest(trusted.id, ConnectGate.announceBackgroundEpg())
            Result.success(Unit)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) { Result.failure(e) }
    }
}

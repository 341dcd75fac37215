package tv.q.player.ui.guide

import kotlinx.coroutines.flow.first
import tv.q.player.data.model.Playlist
import tv.q.player.data.repo.QRepository

/**
 * Reads the active playlist once and returns its id, or null when no playlist
 * is active.
 */
suspend fun activePlaylistId(repo: QRepository) = repo.activePlaylist.first()?.id

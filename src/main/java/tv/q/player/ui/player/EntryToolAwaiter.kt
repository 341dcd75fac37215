/*
 * Suspends until the line count first equals the playlist's connection limit. It then checks that
 * this request is still the active one.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import tv.q.player.data.model.Playlist
import tv.q.player.ui.nav.PlayArgs

internal class EntryToolAwaiter(
    private val viewModel: PlayerViewModel,
    private val request: Job,
    private val args: PlayArgs,
    private val source: Playlist,
) {
    suspend fun await(): Boolean {
        viewModel.lineCount.first { EntryCountMatcher(source).invoke(it) }
        // The job is compared by identity, not equality, so any newer request yields false.
        return request === viewModel.playRequestJob &&
            viewModel.current == args &&
            !viewModel.session.isSuspended
    }
}

/*
 * Wraps a session, repository, view model and two states into a no-argument function that builds a
 * GuideWatchingResumeOwner.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.State
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession

internal class ResumeWatchingOwnerRef(
    private val session: PlaybackSession,
    private val repo: QRepository,
    private val vm: GuideViewModel,
    private val currentResumeBlocked: State<Boolean>,
    private val currentLibraryScope: State<LibraryScope>,
) : () -> GuideWatchingResumeOwner {
    /**
     * Each call runs watchingResumeOwner again, passing the State holders themselves rather than
     * their current values.
     */
    override fun invoke(): GuideWatchingResumeOwner =
        watchingResumeOwner(
            session,
            repo,
            vm,
            currentResumeBlocked,
            currentLibraryScope,
        )
}

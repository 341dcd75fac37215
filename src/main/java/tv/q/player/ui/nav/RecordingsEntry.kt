/*
 * Builds the top-level recordings destination, wired like the Home variant except for back. Back
 * pops only the current entry. When popBackStack returns false because nothing could be popped, it
 * calls hub with Hub.Home. RecordingsScreen also receives topLevel = true.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.recordings.RecordingsScreen

/** Top-level recordings: back pops the stack, or opens the Home hub when nothing can be popped. */
internal class RecordingsEntry(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onHub = remember(activity, nav, scope, session, personalDesk, desk, repo) { NavHubRef(activity, nav, scope, session, personalDesk, desk, repo) }
        val onPlay = remember(nav, activity) { { args: PlayArgs -> openPlayback(nav, activity, args) } }
        // The keys list all seven captured references, so a new controller or scope produces a
        // fresh lambda rather than one holding stale references.
        val onBack = remember(nav, activity, scope, session, personalDesk, desk, repo) {
            {
                // The no-argument popBackStack removes one entry and returns whether it removed
                // anything. This is why the fallback runs only on an empty pop.
                if (!nav.popBackStack()) rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home)
            }
        }
        RecordingsScreen(onHub, onPlay, onBack, topLevel = true)
    }
}

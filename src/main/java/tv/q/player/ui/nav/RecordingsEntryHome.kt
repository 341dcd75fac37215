/*
 * Builds the recordings destination reached from Home and wires three callbacks into
 * RecordingsScreen: hub switching through NavHubRef, playback through openPlayback, and back. Back
 * first tries to return to the "home" route. If popBackStack reports false because that route is
 * absent, it calls hub with Hub.Home instead.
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

/**
 * Recordings reached from Home: back pops to the "home" route, or opens the Home hub
 * when that route is not on the back stack.
 */
internal class RecordingsEntryHome(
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
        // Each remember is keyed on every value its callback captures, so recomposition reuses the
        // same object until one of them changes.
        val onHub = remember(activity, nav, scope, session, personalDesk, desk, repo) { NavHubRef(activity, nav, scope, session, personalDesk, desk, repo) }
        val onPlay = remember(nav, activity) { { args: PlayArgs -> openPlayback(nav, activity, args) } }
        val onBack = remember(nav, activity, scope, session, personalDesk, desk, repo) {
            {
                // With inclusive = false, the "home" entry itself stays on the stack and becomes
                // the visible screen.
                if (!nav.popBackStack("home", inclusive = false)) rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home)
            }
        }
        RecordingsScreen(onHub, onPlay, onBack)
    }
}

/*
 * Puts GuideScreen behind a navigation route: the class is itself the composable content lambda a
 * NavHost destination expects. It holds the controller, activity, session, both guide desks, scope
 * and repository so each GuideScreen callback can pass them to the shared routing helpers; the
 * back-stack entry is ignored.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.guide.GuideScreen

// ── Content lambdas ──────────────────────────────────────────────────────────
internal class QRootContent5(
    private val nav: NavHostController,
    private val activity: MainActivity,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
        // Opening the hub first pops back to an existing "home" entry, and calls rootHub with
        // Hub.Home only when popBackStack returns false because no such entry exists; reminders
        // use launchSingleTop so repeated presses keep one copy on top.
        GuideScreen(
            onOpenHub = { if (!nav.popBackStack("home", false)) rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home) },
            onPlayChannel = { args -> openPlayback(nav, activity, args) },
            onPlayArchive = { args -> openPlayback(nav, activity, args) },
            onSearch = { rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Search) },
            onManagePlaylist = { id -> nav.navigate("managePlaylist/$id") },
            onOpenReminders = { nav.navigate("reminders") { launchSingleTop = true } },
        )
    }
}

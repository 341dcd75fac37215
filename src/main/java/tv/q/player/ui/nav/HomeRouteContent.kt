/*
 * Renders the home destination by mounting HomeScreen and wiring each of its callbacks to a
 * navigation or playback helper, passing along the activity, controller, session, desks, scope and
 * repository captured at construction. The two MutableState values are shared with the object's
 * owner, and invoke only reads them, to decide whether Home is mounted at all.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.home.HomeScreen

/** Content of the home route. */
internal class HomeRouteContent(
    // Captured for the lambdas below.
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
    // Boot and quick-start state held by QRoot.
    private val bootArgsDelegate: MutableState<PlayArgs?>,
    private val didQuickStartDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A pending boot launch that has not quick-started yet does not mount
        // Home; decided once for this entry.
        val skipHome = remember { bootArgsDelegate.value != null && !didQuickStartDelegate.value }
        // When skipped, invoke composes nothing for this entry.
        if (skipHome) {
            return
        }
        // The six lambdas are positional, so their order must match HomeScreen's parameters; the
        // fifth navigates by the literal route "addPlaylist", which must equal the route name used
        // in the navigation graph.
        HomeScreen(
            { rootHub(activity, nav, scope, session, personalDesk, desk, repo, it) },
            { openPlayback(nav, activity, it) },
            { openFilm(nav, activity, it) },
            { openShow(nav, activity, it) },
            { nav.navigate("addPlaylist") },
            { goGuide(session, desk, nav, channelId = it) },
        )
    }
}

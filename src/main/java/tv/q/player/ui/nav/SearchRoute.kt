/*
 * Binds the search destination to SearchScreen, giving it callbacks that switch hubs, open
 * playback, open a film or show, and leave the screen. Every hub switch goes through hub() with
 * the route's seven captured dependencies, either through the remembered SearchHubFunction or
 * directly on back. The playback, film and show callbacks pass nav and activity along with the
 * value the screen supplies.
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
import tv.q.player.ui.search.SearchScreen

internal class SearchRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on every dependency, so the same callback object survives recomposition and is
        // rebuilt only when one of them changes.
        val onHub = remember(activity, nav, session, personalDesk, desk, scope, repo) {
            SearchHubFunction(activity, nav, scope, session, personalDesk, desk, repo)
        }
        SearchScreen(
            onHub,
            { args: PlayArgs -> openPlayback(nav, activity, args) },
            { id: String -> openFilm(nav, activity, id) },
            { id: String -> openShow(nav, activity, id) },
            {
                // Nothing left to pop: fall back to the home hub.
                if (!nav.popBackStack()) {
                    // popBackStack returns false only when it removed no entry; the home hub is
                    // then requested through the same hub() path the other callbacks use.
                    rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home)
                }
            },
        )
    }
}

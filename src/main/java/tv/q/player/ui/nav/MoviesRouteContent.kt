/*
 * Renders the movies route by reading the category argument from the back-stack entry and building
 * remembered callbacks for hubs, playing, opening films and playlist management. It then passes
 * the callbacks and the category to MoviesScreen. Each callback is keyed on its
 * dependencies, so recomposition reuses the same lambda until one of them changes.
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
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.vod.MoviesScreen

internal class MoviesRouteContent(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing arguments bundle or category key gives an empty string instead of null.
        val category = entry.arguments?.getString("category").orEmpty()
        // Keyed on every value playAction receives, so a change in any of them builds a new
        // callback.
        val onPlay = remember(
            activity, nav, scope, session, personalDesk, desk, repo,
        ) { playAction(activity, nav, scope, session, personalDesk, desk, repo) }
        val onOpenFilm = remember(activity, nav) { { seed: String -> openFilm(nav, activity, seed) } }
        // The id is appended to the route without encoding and forms the path segment as given.
        val onManage = remember(nav) { { id: String -> nav.navigate("managePlaylist/" + id) } }
        // The hub bar, Find and Home leave through the same hub() path as the series route.
        val onHub = remember(activity, nav, scope, session, personalDesk, desk, repo) {
            qRootHubHandler(activity, nav, scope, session, personalDesk, desk, repo)
        }
        MoviesScreen(
            onHub = onHub,
            onPlay = onPlay,
            onOpenFilm = onOpenFilm,
            setCat = category,
            onManage = onManage,
        )
    }
}

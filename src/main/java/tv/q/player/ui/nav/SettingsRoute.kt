/*
 * Binds the settings destination to SettingsScreen with five callbacks. The first is a hub switch
 * built once by HubRouteFunction, the next three are playlist routes built as strings on nav, and
 * the last jumps straight to the recordings hub. The manage route carries the id in its route
 * text, which ManagePlaylistRoute reads back from its back stack entry.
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
import tv.q.player.ui.settings.SettingsScreen

internal class SettingsRoute(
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
        // Remembered against all seven dependencies, so the lambda keeps its identity across
        // recompositions.
        val onHub = remember(activity, nav, session, personalDesk, desk, scope, repo) {
            HubRouteFunction(activity, nav, scope, session, personalDesk, desk, repo)
        }
        SettingsScreen(
            onHub,
            { nav.navigate("addPlaylist") },
            { id: String -> nav.navigate("addPlaylist?id=" + id) },
            { id: String -> nav.navigate("managePlaylist/" + id) },
            { rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Recordings) },
        )
    }
}

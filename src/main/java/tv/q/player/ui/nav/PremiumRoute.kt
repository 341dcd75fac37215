/*
 * Binds the premium destination to PremiumScreen. Its single callback sends the user to the home
 * hub through hub() with the route's dependencies, and the route reads no navigation arguments.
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
import tv.q.player.ui.account.PremiumScreen
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk

internal class PremiumRoute(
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
        // Hub.Home is fixed here, so the screen cannot pick another target, unlike the routes that
        // pass a (Hub) -> Unit callback.
        PremiumScreen({ rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Home) })
    }
}

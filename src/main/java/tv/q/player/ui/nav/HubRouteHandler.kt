/*
 * Wraps a Hub selection as a plain (Hub) -> Unit callback, in the same way as MyListHubHandler. It
 * keeps the seven dependencies that hub needs so a route can remember a single instance.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk

internal class HubRouteHandler(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val repo: QRepository,
) : (Hub) -> Unit {
    /**
     * Passes every captured dependency and the selected Hub, last, on to hub.
     */
    override fun invoke(hub: Hub) {
        rootHub(activity, nav, scope, session, personalDesk, desk, repo, hub)
    }
}

/*
 * Adapts a Hub selection from the My List screen into a plain (Hub) -> Unit callback. It holds the
 * seven dependencies the hub function needs so the composable can remember one instance.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk

internal class MyListHubHandler(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val repo: QRepository,
) : (Hub) -> Unit {
    /**
     * Forwards the captured dependencies together with the selected Hub itself to hub.
     */
    override fun invoke(hub: Hub) {
        rootHub(activity, nav, scope, session, personalDesk, desk, repo, hub)
    }
}

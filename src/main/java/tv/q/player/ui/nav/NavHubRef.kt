/*
 * Holds the references that hub needs and exposes them as a plain (Hub) -> Unit value. Screens can
 * then request a hub change by passing only the Hub.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk

/**
 * The class is itself the function type, so an instance can be passed wherever a (Hub) -> Unit
 * callback is expected.
 */
internal class NavHubRef(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val repo: QRepository,
) : (Hub) -> Unit {
    override fun invoke(hub: Hub) {
        // Passes the selected hub last, after the stored references.
        rootHub(activity, nav, scope, session, personalDesk, desk, repo, hub)
    }
}

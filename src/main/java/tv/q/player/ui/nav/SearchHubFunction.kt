/*
 * Wraps hub() in a class that implements (Hub) -> Unit, so a screen takes one callback object that
 * holds the seven dependencies and varies only the target hub.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk

internal class SearchHubFunction(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val repo: QRepository,
) : (Hub) -> Unit {

    /**
     * Passes every captured dependency on unchanged with the target, so hub() alone decides what a
     * switch does.
     */
    override fun invoke(target: Hub) {
        rootHub(activity, nav, scope, session, personalDesk, desk, repo, target)
    }
}

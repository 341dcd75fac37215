/*
 * Builds a (Hub) -> Unit callback that closes over seven dependencies and calls hub() with
 * whatever target it is given. It serves SettingsRoute the way SearchHubFunction serves
 * SearchRoute.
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
 * The suppression lets this factory keep a capitalized, constructor-like name.
 */
@Suppress("FunctionName")
internal fun HubRouteFunction(
    activity: MainActivity,
    nav: NavHostController,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository,
): (Hub) -> Unit = { target ->
    rootHub(activity, nav, scope, session, personalDesk, desk, repo, target)
}

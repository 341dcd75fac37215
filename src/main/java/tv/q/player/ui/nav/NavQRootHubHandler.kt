/*
 * Builds a Hub callback that passes each hub to rootHub, together with the activity, controller,
 * scope, session, both desks and repository captured when the callback is built.
 */
package tv.q.player.ui.nav

import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import androidx.navigation.NavHostController

internal fun qRootHubHandler(
    activity: MainActivity,
    nav: NavHostController,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository
): (Hub) -> Unit = { hub ->
    rootHub(activity, nav, scope, session, personalDesk, desk, repo, hub)
}

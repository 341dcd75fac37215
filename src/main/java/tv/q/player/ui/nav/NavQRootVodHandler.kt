/*
 * Builds a no-argument callback that calls rootLeaveVodCatalogue with the values captured at
 * build time. The controller comes before the activity here.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.GuideDesk

internal fun qRootLeaveVodHandler(
    nav: NavHostController,
    activity: MainActivity,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository
): () -> Unit = {
    rootLeaveVodCatalogue(nav, activity, scope, session, personalDesk, desk, repo)
}

/*
 * Routes a hub selection to its destination. Home and Guide can first tear down an active playback
 * session by leaving fullscreen (leaveWatching) and releasing it with the "hub"
 * reason. Movies, Series, Live, My List, Recordings, Search and Settings hand off to helpers
 * directly; Refresh reloads the sources and Exit leaves the app.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.q.player.MainActivity
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.components.HubActions
import tv.q.player.ui.guide.GuideDesk

// ── Hub-routing helpers ──────────────────────────────────────────────────────

internal fun rootHub(
    activity: MainActivity,
    nav: NavHostController,
    scope: CoroutineScope,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    repo: QRepository,
    hub: Hub,
) {
    when (hub) {
        Hub.Home -> {
            // Leave a live session before returning to the hub.
            if (nav.currentDestination?.route != "home") {
                if (session.isActive) {
                    session.leaveWatching()
                    session.releaseOwner("hub")
                }
                // When the current route is already "home", this branch is skipped entirely, so a
                // repeated press neither releases the session nor pops.
                rootPopBackStack(scope, nav)
            }
        }
        Hub.Guide -> {
            // Only a non-home route with an active session releases the session and then navigates
            // directly with launchSingleTop; from home, or with no active session, rootNavigate
            // handles the move.
            val home = nav.currentDestination?.route == "home"
            desk.openedFromHub(GuideDesk.watchingNow(session.preview.value.channel, session.lastLive, session.currentId, session.isActive), desk.playingCategory())
            if (!home && session.isActive) {
                session.leaveWatching()
                session.releaseOwner("hub")
                nav.navigate("guide") { launchSingleTop = true }
            } else {
                rootNavigate(nav, "guide")
            }
        }
        Hub.Movies, Hub.Series -> rootEnterVodCatalogue(nav, activity, scope, session, desk, repo, if (hub == Hub.Movies) "movies" else "series")
        Hub.Live -> goPersonalGuide(session, personalDesk, nav, "FAV")
        Hub.MyList -> rootNavigate(nav, "mylist")
        Hub.Recordings -> rootNavigate(nav, "recordings")
        Hub.Search -> rootNavigate(nav, "search")
        Hub.Settings -> rootNavigate(nav, "settings")
        Hub.Refresh -> scope.launch { repo.refreshAll() }
        Hub.ExitApp -> HubActions.dispatch(hub) { activity.exitQ() }
    }
}

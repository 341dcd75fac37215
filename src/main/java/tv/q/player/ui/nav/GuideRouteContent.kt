/*
 * Builds the guide destination by wrapping navigation and hub actions in remembered callbacks and
 * passing them to GuideScreen, which calls them on user actions. Back and search go through
 * rootHub with the shared session, desks, scope and repository. Both play callbacks open playback
 * through openPlayback, while playlist management and reminders push routes on the
 * NavHostController.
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
import tv.q.player.ui.guide.GuideScreen

@Composable
fun AnimatedContentScope.GuideRouteContent(
    entry: NavBackStackEntry,
    nav: NavHostController,
    activity: MainActivity,
    session: PlaybackSession,
    personalDesk: GuideDesk,
    desk: GuideDesk,
    scope: CoroutineScope,
    repo: QRepository,
) {
    // Returns to "home" if it is on the back stack, otherwise opens the home hub.
    val back = remember(nav, activity, session, personalDesk, desk, scope, repo) {
        {
            // popBackStack returns false when no "home" entry is on the stack, for example when
            // the guide is the root, so the home hub is opened instead.
            if (!nav.popBackStack("home", inclusive = false)) {
                rootHub(
                    activity,
                    nav,
                    scope,
                    session,
                    personalDesk,
                    desk,
                    repo,
                    Hub.Home,
                )
            }
            Unit
        }
    }
    // Keyed remember keeps each lambda the same across recompositions until a key changes, so
    // GuideScreen receives stable callbacks.
    val play = remember(activity, nav) {
        { args: PlayArgs ->
            openPlayback(nav, activity, args)
        }
    }
    // Behaves the same as play but fills GuideScreen's separate callback slot.
    val playOther = remember(activity, nav) {
        { args: PlayArgs ->
            openPlayback(nav, activity, args)
        }
    }
    val openSearch = remember(activity, nav, session, personalDesk, desk, scope, repo) {
        {
            rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Search)
        }
    }
    val managePlaylist = remember(nav) {
        { playlistId: String ->
            nav.navigate("managePlaylist/$playlistId")
            Unit
        }
    }
    val reminders = remember(nav) {
        {
            // launchSingleTop stops a second reminders entry from being pushed when reminders is
            // already on top.
            nav.navigate("reminders") { launchSingleTop = true }
            Unit
        }
    }
    GuideScreen(
        back,
        play,
        playOther,
        openSearch,
        managePlaylist,
        reminders,
    )
}

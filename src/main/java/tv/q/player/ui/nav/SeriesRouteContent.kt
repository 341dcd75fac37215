/*
 * Renders the series route by reading the optional "category" argument from the back stack entry
 * and passing SeriesScreen a set of callbacks. These callbacks handle hub selection, opening a
 * show, playback, playlist management and browsing, each driven by the shared NavHostController.
 * Every callback is remembered and keyed on the dependencies it captures, so recomposition keeps
 * the same instance until one of them changes.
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
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.vod.SeriesScreen

internal class SeriesRouteContent(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle or key becomes an empty string, so SeriesScreen always
        // receives a non-null category.
        val category = entry.arguments?.getString("category").orEmpty()
        val onHub =
            remember(activity, nav, scope, session, personalDesk, desk, repo) {
                qRootHubHandler(activity, nav, scope, session, personalDesk, desk, repo)
            }
        val onOpenShow: (String) -> Unit = remember(activity, nav) { { id -> openShow(nav, activity, id) } }
        // The PlayArgs are turned into a destination string by route before navigating, so
        // playback goes through the nav graph rather than being started here.
        val onPlay: (PlayArgs) -> Unit = remember(nav) { { args -> nav.navigate(route(args)) } }
        val onManage: (String) -> Unit = remember(nav) { { id -> nav.navigate("managePlaylist/$id") } }
        val onBrowse: () -> Unit =
            remember(nav, activity, scope, session, personalDesk, desk, repo) {
                qRootLeaveVodHandler(nav, activity, scope, session, personalDesk, desk, repo)
            }
        // The first four arguments are positional and must follow SeriesScreen's parameter order,
        // while the later two are passed by name.
        SeriesScreen(onHub, onOpenShow, category, onPlay, onManage = onManage, onBrowse = onBrowse)
    }
}

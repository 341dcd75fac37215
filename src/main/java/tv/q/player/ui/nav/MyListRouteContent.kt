/*
 * Renders the My List route by building MyListScreen's callbacks for hubs, films, shows, playback,
 * the favourites guide, categories and media kinds. Live items and live categories go to the
 * personal guide desk under "FAV" or "FAVCAT:" keys, while other content opens through the
 * ordinary film, show or category paths. Each callback is remembered and keyed on what it
 * captures, so recomposition reuses it.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.mylist.MyListScreen

internal class MyListRouteContent(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
    private val personalScope: State<LibraryScope?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onHub =
            remember(activity, nav, scope, session, personalDesk, desk, repo) {
                MyListHubHandler(activity, nav, scope, session, personalDesk, desk, repo)
            }
        // Films and shows use separate openers, but both depend only on the activity and nav, so
        // they share the same keys.
        val onOpenFilm: (String) -> Unit = remember(activity, nav) { { id -> openFilm(nav, activity, id) } }
        val onOpenShow: (String) -> Unit = remember(activity, nav) { { id -> openShow(nav, activity, id) } }
        // The key is the State object, not its value, so the remembered lambda passes the State on
        // each call and picks up scope changes without being rebuilt. Only live items are
        // rewritten through personalPlay with the "FAV" tag, and every other item is played with
        // its args unchanged.
        val onPlay: (PlayArgs) -> Unit =
            remember(activity, nav, personalScope) {
                { args -> openPlayback(nav, activity, if (args.live) personalPlay(personalScope, args, "FAV") else args) }
            }
        val onFavGuide: () -> Unit = remember(session, personalDesk, nav) { { goPersonalGuide(session, personalDesk, nav, "FAV") } }
        val onCategory: (Category) -> Unit =
            remember(session, personalDesk, nav, desk, activity) {
                { category ->
                    if (category.kind == MediaKind.LIVE) {
                        // Stripping any existing prefix before adding it keeps the key
                        // single-prefixed. For example, an id of "FAVCAT:12" and an id of "12"
                        // both become "FAVCAT:12".
                        goPersonalGuide(session, personalDesk, nav, "FAVCAT:${category.id.removePrefix("FAVCAT:")}")
                    } else {
                        openCategory(nav, session, desk, activity, category)
                    }
                }
            }
        val onKind: (MediaKind) -> Unit =
            remember(activity, nav) {
                { kind ->
                    if (!catalogueAllowed(activity)) {
                        showPremium(nav)
                    } else {
                        when (kind) {
                            // launchSingleTop stops a repeated tap from stacking a second movies
                            // entry on top of the current one. Only MOVIE and SERIES navigate, so
                            // LIVE and any other kind are ignored here.
                            MediaKind.MOVIE -> nav.navigate("movies?category=FAV") { launchSingleTop = true }
                            MediaKind.SERIES -> nav.navigate("series?category=FAV") { launchSingleTop = true }
                            else -> Unit
                        }
                    }
                }
            }
        MyListScreen(
            onHub,
            onOpenFilm,
            onOpenShow,
            onPlay = onPlay,
            onFavGuide = onFavGuide,
            onCategory = onCategory,
            onKind = onKind,
        )
    }
}

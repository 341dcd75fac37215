/*
 * Hosts the personal guide: a read-only GuideViewModel bound to the personal desk drives
 * GuideScreen. Before the player opens, channel and archive callbacks rewrite their arguments
 * through rootPersonalPlay, using the current personal library scope and the view model's selected
 * category at the moment of the click. Hub navigation leaves through rootLeavePersonalGuide, while
 * search goes through the shared rootHub helper.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.guide.GuideScreen
import tv.q.player.ui.guide.GuideViewModel

internal class QRootContent6(
    private val nav: NavHostController,
    private val activity: MainActivity,
    private val personalScope: State<LibraryScope?>,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val scope: CoroutineScope,
    private val repo: QRepository,
    private val settings: SettingsStore,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
        // The factory object is rebuilt on every recomposition, but viewModel only calls create
        // when the current ViewModelStoreOwner holds no GuideViewModel yet, so the first readOnly
        // instance is the one that stays.
        val factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create returns a GuideViewModel whatever modelClass is
            // requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                GuideViewModel(repo, settings, personalDesk, readOnly = true) as T
        }
        val vm: GuideViewModel = viewModel(factory = factory)
        GuideScreen(
            onOpenHub = { rootLeavePersonalGuide(nav) },
            onPlayChannel = { args ->
                val p = personalPlay(personalScope, args, vm.categoryId.value)
                openPlayback(nav, activity, p)
            },
            onPlayArchive = { args ->
                val p = personalPlay(personalScope, args, vm.categoryId.value)
                openPlayback(nav, activity, p)
            },
            onSearch = { rootHub(activity, nav, scope, session, personalDesk, desk, repo, Hub.Search) },
            onOpenReminders = { nav.navigate("reminders") { launchSingleTop = true } },
            onPlayPlaylistEntry = { args ->
                if (nav.currentBackStackEntry?.destination?.route == "personalGuide") {
                    // Playlist entries play only while "personalGuide" is the current route, so a
                    // callback that arrives after navigation has moved on opens nothing.
                    openPlayback(nav, activity, args)
                }
            },
            vm = vm,
            desk = personalDesk,
        )
    }
}

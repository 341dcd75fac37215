/*
 * Bundles the home screen's shared state holders, callbacks, coroutine scope and collaborators
 * into a no-argument action that can be passed wherever a () -> Unit is expected. Nothing is
 * computed when it is built. Each call hands every captured value, in declared order, to
 * homeScreenLambda15, so that function always sees the current contents of the MutableState and
 * State holders rather than values read at construction.
 */
package tv.q.player.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.q.player.MainActivity
import tv.q.player.data.model.Channel
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.components.Hub
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.menu.TvMenuItem

/**
 * The MutableState fields are shared by reference, so any write made through them is seen by every
 * other holder of the same objects.
 */
class HomeScreenLambda15(
    val sheetOpen: MutableState<Boolean>,
    val sheetTarget: MutableState<ChannelOption?>,
    val onSheetChange: Function1<ChannelOption?, Unit>,
    val onShowVod: Function1<VodHit, Unit>,
    val scope: CoroutineScope,
    val model: HomeViewModel,
    val session: PlaybackSession,
    val activity: MainActivity,
    val onPlay: Function1<ChannelOption, Unit>,
    val favourites: List<ChannelOption>,
    val recorder: RecordingManager,
    val context: Context,
    val vodNonce: MutableState<Int>,
    val menuVod: MutableState<HomeFavouriteTarget?>,
    val vodReady: MutableState<Boolean>,
    val vodBusy: MutableState<Boolean>,
    val vodJob: MutableState<Job?>,
    val menu: MutableState<List<TvMenuItem>>,
    val menuIndex: State<Int>,
    val heroIndex: MutableState<Int>,
    val pendingPlay: MutableState<HomeVodHit?>,
    val pendingMenu: MutableState<HomeVodHit?>,
    val nowPlaying: State<Channel?>,
    val focusedRow: State<Int>,
    val onHub: Function1<Hub, Unit>,
    val rails: List<HomeRail>,
    val guide: GuideDesk?
) : Function0<Unit> {

    override fun invoke(): Unit {
        // Keep this argument order in step with homeScreenLambda15: sheetOpen, vodReady and
        // vodBusy are all MutableState<Boolean>, and pendingPlay and pendingMenu share a type too,
        // so a swap would still compile.
        homeScreenLambda15(sheetOpen, sheetTarget, onSheetChange, onShowVod, scope, model, session, activity, onPlay, favourites, recorder, context, vodNonce, menuVod, vodReady, vodBusy, vodJob, menu, menuIndex, heroIndex, pendingPlay, pendingMenu, nowPlaying, focusedRow, onHub, rails, guide)
    }
}

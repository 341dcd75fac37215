/*
 * Builds the live-TV guide screen from state that its caller owns. It fills the five slots of
 * GuideScaffold and, while menu holds a list, draws a TvMenuOverlay over them. Each slot and the
 * overlay receive the same MutableState objects, so a write through any of them recomposes every
 * reader. Picking an overlay item hands that item and the shared state to applyMenu. Dismissing
 * sets menu to null, and the overlay is gone on the next recomposition.
 */
package tv.q.player.ui.live

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import tv.q.player.MainActivity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.GuideScaffold
import tv.q.player.ui.home.CategoryLibraryActions
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.search.VoiceSearchHandle

/**
 * Every value is a read-only constructor property, so plain values such as focused, visible or
 * playingCh change only with a new instance. The State and MutableState fields are read during
 * composition, so they track later writes.
 */
internal class LiveTvScreen19(
    private val categoryActions: CategoryLibraryActions,
    private val session: PlaybackSession,
    private val activity: MainActivity,
    private val vm: LiveViewModel,
    private val focused: Channel?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val fingerScroll: Boolean,
    private val nav: MutableState<NavState>,
    private val visible: List<Channel>,
    private val onPlay: (PlayArgs) -> Unit,
    private val playlist: State<Playlist?>,
    private val recActive: State<RecordingStatus?>,
    private val recordings: RecordingManager,
    private val playingCh: Channel?,
    private val voice: VoiceSearchHandle,
    private val catRows: List<CatRow>,
    private val nowById: State<Map<String, NowNext?>>,
    private val playingId: MutableState<String?>,
    private val findMic: MutableState<Boolean>,
    private val imeNonce: MutableState<Int>,
    private val onHome: () -> Unit,
    private val filter: State<String>,
    private val menuTitle: MutableState<String>,
    private val menuMode: MutableState<String>,
    private val menuIndex: MutableState<Int>,
    private val menu: MutableState<List<TvMenuItem>?>,
    private val findQuery: MutableState<String>,
    private val imeOpen: MutableState<Boolean>,
    private val epgStatus: State<String>,
    private val recMsg: State<String?>,
) {
    /**
     * This is an extension on BoxScope, so it can only be called inside a Box. The overlay is
     * emitted after GuideScaffold, so it draws on top of it. The onPick lambda is remembered and
     * rebuilt only when one of its listed keys changes, and menuMode, playingId, menuTitle and
     * menuIndex are left out of those keys.
     */
    @Composable
    fun BoxScope.Content() {
        // The slot lambdas only forward constructor values, and each one gets only the subset of
        // state it needs.
        GuideScaffold(
            screenshot1 = { LiveTvContent1(session, playingCh, fingerScroll, nav, visible, vm, onPlay, voice, catRows, focused, nowById, playingId, findMic, imeNonce) },
            screenshot2 = { LiveTvContent2(playingCh, nowById) },
            screenshot3 = { LiveTvContent3(catRows, nav, vm, onHome, filter, menuTitle, menuMode, menuIndex, menu) },
            screenshot4 = { LiveTvContent4(visible, fingerScroll, nav, vm, session, onPlay, scope, recActive, playlist, nowById, playingId, menuTitle, menuMode, menuIndex, menu) },
            screenshot5 = { LiveTvContent5(onHome, voice, findQuery, nav, imeOpen, findMic, imeNonce, epgStatus) },
        )

        // Menu overlay, shown only while a menu list is set
        menu.value?.let { items ->
            TvMenuOverlay(
                title = menuTitle.value,
                items = items,
                focusedIndex = menuIndex.value,
                onPick = remember(categoryActions, session, activity, vm, focused, scope, ctx, fingerScroll, nav, visible, onPlay, playlist, recActive, recordings) {
                    { item ->
                        applyMenu(categoryActions, session, activity, vm, focused, scope, recordings, ctx, menu, menuMode, fingerScroll, visible, onPlay, nav, playingId, menuTitle, menuIndex, playlist, recActive, item)
                    }
                },
                onDismiss = remember { { menu.value = null } },
                recMsg = recMsg.value,
            )
        }
    }
}

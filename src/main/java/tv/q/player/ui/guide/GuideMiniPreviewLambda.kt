/*
 * Renders the guide's mini preview of the playing channel and decides what a click on it does. The
 * constructor takes everything the two play paths need. invoke, run during composition, looks up
 * the now/next data for the playing channel, builds the click handler and hands both to
 * MiniPreview. A click calls playChannel when a channel is playing and playFocused otherwise,
 * passing the shared mutable states straight through to them.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

/**
 * State and MutableState fields are read through .value, so the click handler sees their values at
 * click time. Plain fields such as playingCh, focused, visible and filtersActive keep whatever was
 * passed to the constructor.
 */
internal class GuideMiniPreviewLambda(
    private val session: PlaybackSession,
    private val playingCh: Channel?,
    private val categoryMoveBlocked: Boolean,
    private val vm: GuideViewModel,
    private val visible: List<Channel>,
    private val catIdState: State<String>,
    private val scope: CoroutineScope,
    private val repo: QRepository,
    private val desk: GuideDesk,
    private val onPlay: (PlayArgs) -> Unit,
    private val navState: MutableState<NavState>,
    private val onSearch: () -> Unit,
    private val userLeftContentState: MutableState<Boolean>,
    private val appliedGenState: MutableState<Int>,
    private val deskUiState: State<GuideDesk.Ui>,
    private val catRows: List<CatRow>,
    private val focused: Channel?,
    private val gridState: State<Map<String, List<Programme>>>,
    private val originMs: Long,
    private val onCatchup: (PlayArgs) -> Unit,
    private val filtersActive: Boolean,
    private val nowByIdState: State<Map<String, NowNext>>,
    private val playingIdState: MutableState<String?>,
    private val nowMsState: MutableState<Long>,
) {
    /**
     * Reading nowByIdState.value and navState.value inside this composable ties recomposition to
     * those states, so the preview updates when either changes.
     */
    @Composable
    operator fun invoke() {
        // When playingCh is null, or its id has no entry in the map, MiniPreview receives
        // NowNext(null, null), so it is never handed a null value.
        val next = playingCh?.let { nowByIdState.value[it.id] } ?: NowNext(null, null)
        // Plays the current channel if one is playing, otherwise the focused entry.
        val onClick: () -> Unit = {
            if (playingCh != null) {
                playChannel(
                    categoryMoveBlocked,
                    vm,
                    visible,
                    scope,
                    catIdState,
                    repo,
                    desk,
                    session,
                    onPlay,
                    playingIdState,
                    playingCh,
                    true,
                )
            } else {
                playFocused(
                    categoryMoveBlocked,
                    onSearch,
                    catRows,
                    vm,
                    playingCh,
                    focused,
                    originMs,
                    navState,
                    nowMsState,
                    userLeftContentState,
                    deskUiState,
                    appliedGenState,
                    visible,
                    scope,
                    catIdState,
                    repo,
                    desk,
                    session,
                    onPlay,
                    playingIdState,
                    gridState,
                    onCatchup,
                )
            }
        }
        // The preview shows as focused only when navigation sits on the Mini pane and no filters
        // are active.
        MiniPreview(
            session = session,
            channel = playingCh,
            nowNext = next,
            onClick = onClick,
            highlighted = navState.value.pane == NavPane.Mini && !filtersActive,
        )
    }
}

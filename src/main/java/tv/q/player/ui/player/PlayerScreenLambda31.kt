/*
 * Adapts playerScreenSessionAction to a no-argument callback. It stores all of that action's
 * arguments: plain values, the view model, many Compose state holders, the PlaybackSession and a
 * completion callback. On every call it passes them through unchanged.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.q.player.player.PlaybackSession

// Hands the captured screen state and the playback session to the screen's session action.
class PlayerScreenLambda31(
    private val flag: Boolean,
    private val set: Set<String>,
    private val text: String,
    private val model: PlayerViewModel,
    private val menuOpen: MutableState<Boolean>,
    private val guideOpen: MutableState<Boolean>,
    private val searchState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val pickedState: MutableState<Boolean>,
    private val pendingState: MutableState<String?>,
    private val uiState: State<PlayerUi>,
    private val recState: MutableState<Boolean>,
    private val recOpen: MutableState<Boolean>,
    private val liveState: State<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val dialogOpen: MutableState<Boolean>,
    private val focusState: MutableState<String?>,
    private val scrollState: MutableState<Int>,
    private val selectState: MutableState<String?>,
    private val sortState: MutableState<String>,
    private val filterState: MutableState<String>,
    private val indexState: MutableIntState,
    private val countState: MutableIntState,
    private val stateA: MutableState<String>,
    private val stateB: MutableState<String?>,
    private val stateC: MutableState<String?>,
    private val indexState2: MutableIntState,
    private val session: PlaybackSession,
    private val onDone: () -> Unit,
) : Function0<Unit> {
    /**
     * The call is positional, so the argument order must match the parameter order of
     * playerScreenSessionAction exactly. Many neighbours share a type, such as the
     * MutableState<Boolean> or MutableState<String?> runs, so a swap would still compile but wire
     * the wrong state. flag, set and text are fixed when the instance is built, so a changed value
     * needs a new instance.
     */
    override fun invoke() = playerScreenSessionAction(
        flag, set, text, model, menuOpen, guideOpen, searchState, queryState, pickedState, pendingState,
        uiState, recState, recOpen, liveState, settingsOpen, dialogOpen, focusState, scrollState, selectState,
        sortState, filterState, indexState, countState, stateA, stateB, stateC, indexState2, session, onDone,
    )
}

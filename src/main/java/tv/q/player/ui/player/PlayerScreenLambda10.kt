/*
 * Forwards a fixed set of captured screen state holders and a RecordingManager to
 * playerScreenRecordingAction each time it is invoked as a no-argument callback.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.q.player.player.RecordingManager

// Hands the captured screen state and the recording manager to the screen's recording action.
class PlayerScreenLambda10(
    private val showState: MutableState<Boolean>,
    private val manager: RecordingManager,
    private val indexState: MutableIntState,
    private val listState: MutableState<Boolean>,
    private val openState: MutableState<Boolean>,
    private val pickState: MutableState<Boolean>,
    private val pendingIndex: MutableIntState,
    private val pendingState: MutableState<String?>,
    private val liveState: State<String?>,
    private val focusIndex: MutableIntState,
) : Function0<Unit> {
    /**
     * The arguments are passed in constructor order, and the fields hold references to the state
     * objects, so the action reads and writes the screen's current state rather than copies taken
     * at construction.
     */
    override fun invoke() = playerScreenRecordingAction(
        showState,
        manager,
        indexState,
        listState,
        openState,
        pickState,
        pendingIndex,
        pendingState,
        liveState,
        focusIndex,
    )
}

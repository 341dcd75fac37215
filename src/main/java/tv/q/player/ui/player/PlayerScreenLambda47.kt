/*
 * Adapts playerScreenChannelAction to a one-argument callback taking a Channel, storing the view
 * model and screen state holders and appending the channel as the last argument.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.q.player.data.model.Channel

// Hands a picked channel, with the captured screen state, to the screen's channel action.
class PlayerScreenLambda47(
    private val model: PlayerViewModel,
    private val queryState: MutableState<String>,
    private val pickState: MutableState<Boolean>,
    private val pendingState: MutableState<String?>,
    private val indexState: MutableIntState,
    private val openState: MutableState<Boolean>,
    private val liveState: State<String?>,
    private val indexState2: MutableIntState,
) : Function1<Channel, Unit> {
    /**
     * Only the channel varies per call, and everything else is fixed at construction. indexState
     * and indexState2 share a type, so their order must match the action's parameters.
     */
    override fun invoke(channel: Channel) = playerScreenChannelAction(
        model,
        queryState,
        pickState,
        pendingState,
        indexState,
        openState,
        liveState,
        indexState2,
        channel,
    )
}

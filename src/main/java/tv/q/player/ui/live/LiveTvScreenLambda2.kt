/*
 * Wraps a callback and five states as a no-argument function object; invoking it passes all six,
 * in the same order, to liveTvScreenLambda.
 */
package tv.q.player.ui.live

import androidx.compose.runtime.MutableState

internal class LiveTvScreenLambda2(
    private val callback: () -> Unit,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
) : () -> Unit {
    override fun invoke() = liveTvScreenLambda(this.callback, this.firstState, this.secondState, this.thirdState, this.fourthState, this.fifthState)
}

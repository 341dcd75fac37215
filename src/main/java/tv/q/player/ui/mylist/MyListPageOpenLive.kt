/*
 * No-argument callback that hands the watched channel, the two move-state holders and the play
 * callback to myListPageOpenLive.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.PlayArgs

private class MyListPageOpenLive(
  private val watching:Channel,
  private val moving:MutableState<MyListMoveSession?>,
  private val capturingMove:MutableState<Boolean>,
  private val onPlay:(PlayArgs) -> Unit,
) : () -> Unit {
  /**
   * moving and capturingMove are the page's own state objects, so the forwarded call reads their
   * values at the moment of invocation.
   */
  override operator fun invoke() = openLive(watching, moving, capturingMove, onPlay)
}

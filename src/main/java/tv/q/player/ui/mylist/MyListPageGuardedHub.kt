/*
 * Adapts myListPageGuardedHub into a one-argument function over Hub by capturing the hub callback
 * and the two move-state holders.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import tv.q.player.ui.components.Hub

/**
 * Forwards a hub request through the page's move-aware guard.
 */
private class MyListPageGuardedHub(
  private val onHub:(Hub) -> Unit,
  private val moving:MutableState<MyListMoveSession?>,
  private val capturingMove:MutableState<Boolean>,
) : Function1<Hub, Unit> {
  /**
   * The incoming hub goes last, after the captured callback and states.
   */
  override operator fun invoke(hub: Hub) = guardedHub(onHub, moving, capturingMove, hub)
}

/*
 * Function object that calls myListFocusedChannelPlayLocal with a binding, an enabled flag, three
 * state holders, a channel and a play callback, returning that call's result.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Channel

internal class MyListScreenLambda35(
    private val binding:MyListMiniBinding,
    private val enabled:Boolean,
    private val focusState:MutableState<Any?>,
    private val channel:Channel,
    private val active:MutableState<Boolean>,
    private val previewJob:MutableState<Any?>,
    private val onPlay:(Any?) -> Unit,
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    return myListFocusedChannelPlayLocal(
      binding,
      enabled,
      focusState,
      channel,
      active,
      previewJob,
      onPlay,
    )
  }
}

/*
 * Wraps a call to myListHoverMiniContinueAction in a no-argument function object so it can be
 * passed around as a callback. The constructor captures nineteen values: a flag, the entry list, a
 * coroutine scope, ten state holders, two LazyListState objects, a NavLayout, a channel and two
 * callbacks. Each invoke passes them on in declaration order and returns the target's result.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.NavLayout

/**
 * The fields hold references, so the state and list-state objects are shared with the creator, and
 * each call sees their current contents rather than a copy.
 */
internal class MyListScreenLambda1(
    private val localPlayPinVerified:Boolean,
    private val entries:List<Any?>,
    private val scope:CoroutineScope,
    private val glueMenu:MutableState<Any?>,
    private val floatActionKey:MutableState<Any?>,
    private val floatFocusKey:MutableState<Any?>,
    private val focusManager:State<FocusManager>,
    private val primaryTarget:MutableState<Any?>,
    private val secondaryTarget:MutableState<Any?>,
    private val tertiaryTarget:MutableState<Any?>,
    private val mediaGroupMenu:MutableState<Any?>,
    private val mediaGroupSubMenu:MutableState<Any?>,
    private val pinnedChannelRow:MutableState<Any?>,
    private val navLayout:NavLayout,
    private val listState:LazyListState,
    private val rowListState:LazyListState,
    private val onAction:(Any?) -> Unit,
    private val channel:Channel,
    private val onSelect:(String) -> Unit,
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    // The order must match the target's parameter list. Eight neighbouring arguments are
    // MutableState<Any?>, so swapping two of them would still compile but would feed the wrong
    // state.
    return myListHoverMiniContinueAction(
      localPlayPinVerified,
      entries,
      scope,
      glueMenu,
      floatActionKey,
      floatFocusKey,
      focusManager,
      primaryTarget,
      secondaryTarget,
      tertiaryTarget,
      mediaGroupMenu,
      mediaGroupSubMenu,
      pinnedChannelRow,
      navLayout,
      listState,
      rowListState,
      onAction,
      channel,
      onSelect,
    )
  }
}

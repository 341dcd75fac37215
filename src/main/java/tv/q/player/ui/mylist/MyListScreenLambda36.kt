/*
 * Wraps myListHoverMiniBackAction in a no-argument callback. It carries the same nineteen captured
 * values as the continue-action wrapper, except that the leading flag is isBackBlocksCapturing.
 * Each invoke passes them in declaration order and returns the target's result.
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
 * The flag is a plain Boolean fixed at construction, while the state holders and list states are
 * shared references. A changed flag therefore requires a new instance, but state changes are seen
 * on the next call.
 */
internal class MyListScreenLambda36(
    private val isBackBlocksCapturing:Boolean,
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
    // Eight arguments share the type MutableState<Any?> and two share LazyListState, so the
    // compiler cannot catch a swap. The order has to follow the target's parameter list.
    return myListHoverMiniBackAction(
      isBackBlocksCapturing,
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

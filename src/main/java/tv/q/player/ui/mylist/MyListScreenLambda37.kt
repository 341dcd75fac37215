/*
 * Wraps MyListMenusOnHolder as a no-argument function. The constructor captures twenty-six values:
 * menu and target state holders, a channel, three flags, several lists, a NavLayout, an id with a
 * set of ids, and seven callbacks. Each invoke forwards every one of them in declaration order and
 * returns the target's result.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tv.q.player.data.model.Channel
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavLayout

/**
 * ids is a HashSet held by reference, so changes made by the creator or by the forwarded call are
 * seen on the next invocation. airingToast is typed as a read-only State here.
 */
internal class MyListScreenLambda37(
    private val showMenu:MutableState<Boolean>,
    private val onMenuItem:(TvMenuItem) -> Unit,
    private val mediaGroupMenu:MutableState<Any?>,
    private val mediaGroupTarget:MutableState<Any?>,
    private val channel:Channel,
    private val onChannel:(Channel) -> Unit,
    private val enabled:Boolean,
    private val expanded:Boolean,
    private val selectionMode:Boolean,
    private val menuItems:List<TvMenuItem>,
    private val onDismiss:() -> Unit,
    private val folders:List<Any?>,
    private val drafts:List<Any?>,
    private val onMenuItemSelected:(TvMenuItem) -> Unit,
    private val rowActions:List<Any?>,
    private val pinnedRowActions:List<Any?>,
    private val navLayout:NavLayout,
    private val savedRowActions:List<Any?>,
    private val menuValue:MutableState<Any?>,
    private val menuExpanded:MutableState<Any?>,
    private val id:String,
    private val ids:HashSet<String>,
    private val onAction:(Any?) -> Unit,
    private val onDraft:(Any?) -> Unit,
    private val onItem:(TvMenuItem) -> Unit,
    private val airingToast:State<Long?>,
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    // onMenuItem, onMenuItemSelected and onItem share one function type, and enabled, expanded and
    // selectionMode are all Boolean. Reordering any of them still compiles, so this order must
    // match the target's parameters.
    return MyListMenusOnHolder(
      showMenu,
      onMenuItem,
      mediaGroupMenu,
      mediaGroupTarget,
      channel,
      onChannel,
      enabled,
      expanded,
      selectionMode,
      menuItems,
      onDismiss,
      folders,
      drafts,
      onMenuItemSelected,
      rowActions,
      pinnedRowActions,
      navLayout,
      savedRowActions,
      menuValue,
      menuExpanded,
      id,
      ids,
      onAction,
      onDraft,
      onItem,
      airingToast,
    )
  }
}

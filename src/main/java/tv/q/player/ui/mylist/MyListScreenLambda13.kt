/*
 * Wraps myListApplyMenuAction as a function that takes the chosen TvMenuItem. The constructor
 * captures twenty values: a menu target, several state holders, the menu item and channel lists, a
 * coroutine scope, a repository, a scope key, an Android Context and a settings store. Each invoke
 * forwards them in declaration order and appends the chosen item as the final argument.
 */
package tv.q.player.ui.mylist

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.menu.TvMenuItem

/**
 * The state fields are held by reference, so anything the forwarded call writes to them is visible
 * to the screen that built this object.
 */
internal class MyListScreenLambda13(
    private val target:MyListTarget,
    private val nowProgramSummary:MutableState<Boolean>,
    private val nowProgramPreviewText:MutableState<Any?>,
    private val mediaGroupMenu:MutableState<Any?>,
    private val showPinDialog:MutableState<String?>,
    private val enabled:Boolean,
    private val floatAddMenu:List<TvMenuItem>,
    private val channels:List<Channel>,
    private val scope:CoroutineScope,
    private val preferencesState:State<Any?>,
    private val channelState:MutableState<Any?>,
    private val airingToast:MutableState<Long?>,
    private val channel:MutableState<Channel?>,
    private val pendingChannel:MutableState<Channel?>,
    private val repository:QRepository,
    private val scopeKey:MyListScopeKey,
    private val context:Context,
    private val settings:SettingsStore,
    private val pinnedChannelRow:State<Long?>,
    private val categoryWise:MutableState<Boolean>,
) : Function1<TvMenuItem, Any?> {
  override operator fun invoke(item: TvMenuItem): Any? {
    // channel and pendingChannel share the type MutableState<Channel?>, and nowProgramSummary and
    // categoryWise share MutableState<Boolean>. A reordering would still compile, so this order
    // must match the target exactly.
    return myListApplyMenuAction(
      target,
      nowProgramSummary,
      nowProgramPreviewText,
      mediaGroupMenu,
      showPinDialog,
      enabled,
      floatAddMenu,
      channels,
      scope,
      preferencesState,
      channelState,
      airingToast,
      channel,
      pendingChannel,
      repository,
      scopeKey,
      context,
      settings,
      pinnedChannelRow,
      categoryWise,
      item,
    )
  }
}

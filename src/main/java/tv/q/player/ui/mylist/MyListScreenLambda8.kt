/*
 * Wraps myListConvertRecordingsSelected as a two-argument function that takes the selected keys
 * and an exit callback. The ten values captured at construction go first: a selection flag, a
 * scope key, a coroutine scope, six state holders and the repository. The two call arguments are
 * appended last.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.repo.QRepository

internal class MyListScreenLambda8(
    private val selectionMode:Boolean,
    private val scopeKey:MyListScopeKey,
    private val scope:CoroutineScope,
    private val isListRecording:MutableState<Boolean>,
    private val pickedChannelDetail:MutableState<Boolean>,
    private val previewChannel:MutableState<Channel?>,
    private val contextMenuChannel:MutableState<Any?>,
    private val focusedChannel:MutableState<Channel?>,
    private val hubChannel:MutableState<Channel?>,
    private val repository:QRepository,
) : Function2<Set<String>, (String) -> Unit, Any?> {
  /**
   * The key set is passed on unchanged, even when it is empty.
   */
  override operator fun invoke(selectedKeys: Set<String>, exit: (String) -> Unit): Any? {
    return myListConvertRecordingsSelected(
      selectionMode,
      scopeKey,
      scope,
      isListRecording,
      pickedChannelDetail,
      previewChannel,
      contextMenuChannel,
      focusedChannel,
      hubChannel,
      repository,
      selectedKeys,
      exit,
    )
  }
}

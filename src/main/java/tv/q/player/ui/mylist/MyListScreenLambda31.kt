/*
 * Builds the restart function for MyListRectGridSection. It captures the section's inputs, a
 * MyListMiniBinding and the two flag words, and calls the section again with each Composer passed
 * in.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager

internal class MyListScreenLambda31(
    private val onPage:(Any?) -> Unit,
    private val onChannel:(Channel) -> Unit,
    private val onPositions:(MutableMap<String, Int>) -> Unit,
    private val notifyPageChanged:(Int) -> Unit,
    private val scrollToTop:() -> Unit,
    private val repository:QRepository,
    private val settings:SettingsStore,
    private val session:PlaybackSession,
    private val recordingManager:RecordingManager?,
    private val onPlay:(Any?) -> Unit,
    private val onIndexChanged:(Int) -> Unit,
    private val binding:MyListMiniBinding,
    private val changedFlags:Int,
    private val defaultFlags:Int,
) : Function2<Composer?, Int, Any?> {
  // Recomposes the section with the captured change and default flags.
  override operator fun invoke(composer: Composer?, changed: Int): Any? {
    // The changed argument plays no part. The captured changedFlags get their lowest bit set, so 0
    // becomes 1, before updateChangedFlags, and defaultFlags are forwarded as stored.
    return MyListRectGridSection(
      onPage,
      onChannel,
      onPositions,
      notifyPageChanged,
      scrollToTop,
      repository,
      settings,
      session,
      recordingManager,
      onPlay,
      onIndexChanged,
      binding,
      composer,
      updateChangedFlags(changedFlags or 1),
      defaultFlags,
    )
  }
}

/*
 * Builds the restart function for MyListGridSection. It keeps the section's eleven inputs, the
 * binding and both flag words, and each invocation calls the section again with whatever Composer
 * it is given.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager

internal class MyListScreenLambda16(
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
    // The changed argument is ignored and the captured changedFlags are used instead. Their lowest
    // bit is set before updateChangedFlags runs, so 6 becomes 7. defaultFlags pass through
    // untouched.
    return MyListGridSection(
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

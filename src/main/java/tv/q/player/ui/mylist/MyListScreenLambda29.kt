/*
 * Builds the restart function for MyListLandscapeGridSection. It holds the same eleven inputs as
 * the other grid sections, plus a column count and both flag words, and re-calls the section with
 * the Composer it receives.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import tv.q.player.data.model.Channel
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager

/**
 * columns is a plain Int copied at construction, so passing a different column count requires a
 * new instance.
 */
internal class MyListScreenLambda29(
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
    private val columns:Int,
    private val changedFlags:Int,
    private val defaultFlags:Int,
) : Function2<Composer?, Int, Any?> {
  // Recomposes the section with the captured change and default flags.
  override operator fun invoke(composer: Composer?, changed: Int): Any? {
    // The captured flags are used in place of the changed argument, with bit 0 forced on before
    // updateChangedFlags, so 4 becomes 5. defaultFlags go through as captured.
    return MyListLandscapeGridSection(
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
      columns,
      composer,
      updateChangedFlags(changedFlags or 1),
      defaultFlags,
    )
  }
}

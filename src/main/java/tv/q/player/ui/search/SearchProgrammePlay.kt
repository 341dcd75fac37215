/*
 * Binds the view model and play callback, so a programme click reaches playProgramme with just the
 * programme.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Programme
import tv.q.player.ui.nav.PlayArgs

private class SearchProgrammePlay(
  private val vm: SearchViewModel,
  private val onPlay: (PlayArgs) -> Unit,
) : (Programme) -> Unit {
  override fun invoke(programme: Programme) = vm.playProgramme(programme, onPlay)
}

/*
 * Renders one programme of a rail as a landscape card titled with the programme, taking its
 * subtitle and image from a card built from the programme and the channel found under its channel
 * id.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.ui.home.NavLandscape

private class ProgrammeRailItemContent(
  private val items: List<Programme>,
  private val rowActive: Boolean,
  private val itemIndex: Int,
  private val onSelectItem: (Int) -> Unit,
  private val onProgramme: (Programme) -> Unit,
  private val programmeChannels: Map<String, Channel>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable override operator fun invoke(scope: LazyItemScope, i: Int) {
    val programme = items[i]
    val card = SearchProgrammeCard.of(
      programme = programme,
      channel = programme.channelId?.let(programmeChannels::get),
    )
    NavLandscape(
      title = programme.title,
      subtitle = card.channelName,
      imageUrl = card.logo,
      selected = rowActive && i == itemIndex,
      onClick = remember(onSelectItem, i, onProgramme, programme) {
        SearchProgrammeClick(onSelectItem, i, onProgramme, programme)
      },
    )
  }
}

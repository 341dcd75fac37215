/*
 * Renders one row of the programme guide for the channel at a given list index, as a fixed-width
 * channel label followed by programme and gap cells. The constructor captures state shared across
 * the grid: channels, focus, playback, the programme map, the visible time window, and recording
 * and reminder data. invoke is called once per lazy item with that item's index. It looks up the
 * channel's programmes, lays them out across viewStartMs..viewEndMs, and gives each cell a width
 * weight equal to its duration. Clicks go back through onPlayChannel or onClickProgramme, so the
 * row holds no state of its own.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.model.isNow
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens

/**
 * One grid row: a channel cell + one NavHighlightBox per computed [EpgCell].
 */
class EpgCellRow(
    private val items: List<Channel>,
    private val gridActive: Boolean,
    private val nav: NavState,
    private val playingId: String?,
    private val programmesByChannel: Map<String, List<Programme>>,
    private val viewStartMs: Long,
    private val viewEndMs: Long,
    private val onPlayChannel: (Channel) -> Unit,
    private val tokens: QTokens,
    private val selectedSlotStart: Long,
    private val nowMs: Long,
    private val onClickProgramme: (Channel, Programme) -> Unit,
    private val recordingActive: RecordingStatus?,
    private val recordingSourceId: String?,
    private val recordedByChannel: Map<String, List<tv.q.player.data.model.RecordedEntry>>,
    private val reminderMarkers: Map<String, List<Long>>
) {
    /**
     * index must be a valid position in items, otherwise items[index] throws; every other input
     * comes from the constructor, so the same instance can serve every row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // A row counts as selected only while the grid is active and the nav index points at it;
        // otherwise no cell in the row can be marked inSlot.
        val isSelRow = gridActive && nav.itemIndex == index
        val isPlaying = ch.id == playingId
        // A channel with no map entry gets an empty list, so layoutRow always receives a list.
        val rowProgrammes = programmesByChannel[ch.id].orEmpty()
        // The cells are rebuilt on every composition from the current window bounds, and the loop
        // below draws them in the order returned.
        val cells = layoutRow(rowProgrammes, viewStartMs, viewEndMs)
        // This only checks for a key, so a channel mapped to an empty list still counts as having
        // data; this lets empty cells tell "no guide at all" apart from gaps.
        val hasEpgData = programmesByChannel.containsKey(ch.id)

        // Row wrapper: fixed height, optionally clipped to its bounds.
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(GridRowHeight)
            .then(if (EpgCellStyle.clipRows()) Modifier.clipToBounds() else Modifier)

        // The label takes ChannelColWidth and the inner cell row takes the rest through
        // weight(1f), so programme widths share only the space after the label.
        Row(rowModifier, Arrangement.Start, Alignment.CenterVertically) {
            // Channel label cell.
            NavHighlightBox(
                selected = EpgCellStyle.isSelectedChannel(isPlaying, gridActive),
                inSlot = false,
                onClick = { onPlayChannel(ch) },
                modifier = Modifier
                    .width(ChannelColWidth)
                    .fillMaxHeight()
                    .padding(start = 0.dp, top = 2.dp, end = 2.dp, bottom = 2.dp)
                    .background(tokens.card.copy(alpha = 0.46f), RoundedCornerShape(5.dp)),
                bloom = 5.dp
            ) {
                EpgChannelContent(ch = ch, index = index, tokens = tokens, isPlaying = isPlaying)
            }

            // EPG cells row.
            Row(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // With Arrangement.Start the cells sit left to right in list order, each sized by
                // its weight relative to the others.
                for (cell in cells) {
                    // Weights are relative, so widths are proportional to duration: a 30-minute
                    // and a 90-minute cell split the space 1:3. The overlap test below has strict
                    // bounds. With the slot at 0..1,800,000 ms, a cell ending exactly at 0 or
                    // starting exactly at 1,800,000 is not marked.
                    val dur = cell.durationMs
                    // Cell overlaps the selected 30-minute slot on the selected row.
                    val inSlot = isSelRow &&
                                 cell.startMs < selectedSlotStart + 1_800_000L &&
                                 cell.endMs > selectedSlotStart

                    when (cell) {
                        is EpgCell.Prog -> {
                            val p = cell.programme
                            // isNow is computed against the nowMs passed in, not the clock, so
                            // on-air status changes only when the caller supplies a new nowMs.
                            val isNow = isNow(p, nowMs)
                            // Here selected reflects playback and on-air state rather than focus;
                            // focus shows only through inSlot.
                            NavHighlightBox(
                                selected = EpgCellStyle.isSelectedProgramme(
                                    isPlayingCh = ch.id == playingId,
                                    isOnAir = isNow,
                                    gridActive = gridActive
                                ),
                                inSlot = inSlot,
                                onClick = { onClickProgramme(ch, p) },
                                modifier = Modifier
                                    .weight(dur.toFloat())
                                    .fillMaxHeight()
                                    .padding(horizontal = 2.dp, vertical = 2.dp)
                                    .background(tokens.card.copy(alpha = 0.42f), RoundedCornerShape(5.dp)),
                                bloom = 5.dp
                            ) {
                                // Recording, recorded-entry and reminder data pass through
                                // unchanged, so the content decides what markers this programme
                                // shows.
                                EpgProgrammeContent(
                                    recordingActive = recordingActive,
                                    recordingSourceId = recordingSourceId,
                                    ch = ch,
                                    p = p,
                                    nowMs = nowMs,
                                    recordedByChannel = recordedByChannel,
                                    reminderMarkers = reminderMarkers,
                                    tokens = tokens
                                )
                            }
                        }
                        is EpgCell.Empty -> {
                            // Gap cells are never selected, and clicking one plays the channel,
                            // the same as clicking the label. Their lower alpha (0.24, against
                            // 0.42 for programmes) makes them look fainter.
                            NavHighlightBox(
                                selected = false,
                                inSlot = inSlot,
                                onClick = { onPlayChannel(ch) },
                                modifier = Modifier
                                    .weight(dur.toFloat())
                                    .fillMaxHeight()
                                    .padding(horizontal = 2.dp, vertical = 2.dp)
                                    .background(tokens.card.copy(alpha = 0.24f), RoundedCornerShape(5.dp)),
                                bloom = 5.dp
                            ) {
                                // hasData is the same for every gap in the row because it comes
                                // from the channel's map entry.
                                EpgEmptyCellContent(hasData = hasEpgData, tokens = tokens)
                            }
                        }
                    }
                }
            }
        }
    }
}

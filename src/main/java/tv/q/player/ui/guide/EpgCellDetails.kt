/*
 * Draws the text inside one guide cell for a programme: its title, an optional recording mark, an
 * optional reminder mark and, when the style allows, its start–end time. The recording mark is
 * looked up from the active recording status first and only then from the files already recorded
 * on that channel. The reminder state is looked up by channel id and programme start.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.player.ProgrammeReminderKey
import tv.q.player.player.RecordingFile
import tv.q.player.player.RecordingMarker
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

@Composable
private fun BoxScope.EpgCellDetails(
    recordingActive: RecordingStatus?,
    recordingSourceId: String?,
    ch: Channel,
    p: Programme,
    nowMs: Long,
    recordedByChannel: Map<String, List<RecordingFile>>,
    reminderMarkers: Map<ProgrammeReminderKey, Boolean>,
    tokens: QTokens,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // label compares the active recording with this channel and programme window at nowMs;
        // savedLabel runs only when that returns null, so an active mark takes precedence. A
        // channel with no entry in recordedByChannel is checked against an empty list rather than
        // null.
        val recMark = RecordingMarker.label(
            recordingActive,
            recordingSourceId,
            ch.id,
            p.startMs,
            p.endMs,
            nowMs,
        ) ?: RecordingMarker.savedLabel(
            recordedByChannel[ch.id].orEmpty(),
            recordingSourceId,
            ch.id,
            p.startMs,
            p.endMs,
        )
        // The key is channel id plus start time, so a missing entry yields null and no reminder
        // mark is drawn; the stored Boolean is passed on to ProgrammeReminderMark.
        val reminderChurn = reminderMarkers[ProgrammeReminderKey(ch.id, p.startMs)]

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title whatever width the marks leave, so a long title is cut
            // with an ellipsis instead of pushing the marks out of the row.
            Text(
                text = p.title,
                modifier = Modifier.weight(1f),
                color = tokens.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
                overflow = TextOverflow.Ellipsis,
                maxLines = EpgCellStyle.titleMaxLines(),
            )
            // Exactly "REC" gets the dedicated GuideRecMark; any other non-null label is shown as
            // small text, and null shows nothing.
            when {
                recMark == "REC" -> GuideRecMark()
                recMark != null -> Text(
                    text = recMark,
                    color = tokens.ice,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                )
            }
            // The spacer is added together with the mark, so a cell without a reminder has no
            // trailing gap.
            reminderChurn?.let {
                Spacer(Modifier.width(6.dp))
                ProgrammeReminderMark(it)
            }
        }
        if (EpgCellStyle.showTimeInCell()) {
            // Both ends are formatted by fmtHm and joined with an en dash.
            Text(
                text = "${fmtHm(p.startMs)} – ${fmtHm(p.endMs)}",
                color = tokens.muted,
                fontSize = 10.sp,
                fontFamily = outfit,
                maxLines = 1,
            )
        }
    }
}

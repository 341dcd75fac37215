/*
 * Renders one row of a lazy recordings list by index. The row shows the recording at items[index]
 * with its title on one ellipsized line and its date and size below. It sits inside a highlight
 * box that is marked active when its index equals the shared current-recording index. Clicking
 * hands the recording to onPlay and then moves that shared index to the recording's position in
 * the shared recording list.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.player.RecordingFile
import tv.q.player.player.StorageReport
import tv.q.player.ui.clock.QClock
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.outfit

/**
 * One focusable row of the player's recordings list, highlighted while it is
 * the current recording.
 */
internal class RecordingListItem(
    private val items: List<tv.q.player.player.RecordingFile>,
    private val onPlay: (tv.q.player.player.RecordingFile) -> Unit,
    private val recordingIndexDelegate: MutableIntState,
    private val recListDelegate: State<List<RecordingFile>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // The row compares its position in items with the shared index. Reading intValue during
        // composition makes the row recompose whenever the current recording changes.
        val active = index == recordingIndexDelegate.intValue
        NavHighlightBox(
            false,
            active,
            {
                // Playing a row also makes it the current recording.
                onPlay(r)
                // onPlay runs before the index moves. The position comes from recListDelegate, not
                // items, and is found by equality, so duplicates resolve to the first match. If
                // the recording is absent, indexOf gives -1 and the index stays unchanged.
                if (recListDelegate.value.indexOf(r) >= 0) recordingIndexDelegate.intValue = recListDelegate.value.indexOf(r)
            },
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            8.dp
        ) {
            // The inner padding keeps the text 14dp from the highlight edges. The outer 3dp gap
            // separates neighbouring rows.
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text(
                    r.title,
                    fontFamily = outfit, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Date and byte count share one smaller line, joined by a spaced middle dot.
                Text(
                    QClock.pageLabel(r.startedAt) + "  ·  " + StorageReport.bytes(r.sizeBytes),
                    fontSize = 11.sp
                )
            }
        }
    }
}

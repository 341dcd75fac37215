/*
 * Composable content for one recordings list entry that shows its title in the theme text colour
 * from LocalQ and the Outfit font.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import tv.q.player.player.RecordingFile
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

// Title of a recording in the recordings list, at most two lines, ellipsized.
internal class PlayerScreenRecordingTitle(
    private val rec: RecordingFile,
) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box content block. The
     * instance holds a single recording, so each entry needs its own instance.
     */
    @Composable
    fun BoxScope.Content() {
        // Full width with 14 dp horizontal and 11 dp vertical padding, at 14 sp. A title longer
        // than two lines is cut off with an ellipsis.
        Text(rec.title, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), LocalQ.current.text, 14.sp, fontFamily = Outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

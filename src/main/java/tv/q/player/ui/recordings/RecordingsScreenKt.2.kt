/*
 * Renders the recordings screen's storage indicator and its clock. The free and total byte counts
 * go through StorageReport, which supplies the fill fraction, the ink colour shared by label and
 * bar, and the byte text; a fixed-width track then holds a fill sized to that fraction.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.player.StorageReport
import tv.q.player.ui.clock.PageClock
import tv.q.player.ui.theme.Outfit

// Free-space label above a bar filled to the free fraction of the storage.
@Composable
private fun RecordingSpaceBar(free: Long?, total: Long?) {
    val fraction = StorageReport.freeFraction(total, free)
    val color = Color(StorageReport.healthInk(fraction))
    // A missing free count swaps the label for a fixed message, but the bar is still drawn.
    val text = if (free == null) {
        "Storage space unavailable"
    } else {
        "${StorageReport.bytes(free)} free"
    }
    Column(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        Text(
            text = text,
            color = color,
            fontSize = 12.sp,
            fontFamily = Outfit,
            maxLines = 1,
        )
        // The clip on this fixed 220dp track also rounds the child fill, because the fill is drawn
        // inside it.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .width(220.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0x33FFFFFF)),
        ) {
            // The fill takes the fraction of the track width, so 0.25 gives 55dp, and a null
            // fraction gives an empty track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = fraction ?: 0f)
                    .height(6.dp)
                    .background(color),
            )
        }
    }
}

@Composable
private fun RecordingsClock() {
    PageClock()
}

/*
 * Shows what is on the watched channel as a small panel: a label, the channel name, the current
 * programme with its times and a progress bar, then the next title. Times are formatted with
 * SimpleDateFormat in the device's default locale and time zone.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.Outfit

// Start time of a programme, optionally prefixed with the weekday.
private fun formatProgTime(p: Programme, withDate: Boolean): String =
    SimpleDateFormat(if (withDate) "EEE HH:mm" else "HH:mm", Locale.getDefault()).format(Date(p.startMs))

// Summary of what is on the channel being watched: name, current programme with progress, and the next one.
@Composable
fun WatchingInfo(channel: Channel?, nowNext: NowNext) {
    // The theme colours (ice, text, muted) come from the composition local, so the panel follows
    // whichever palette encloses it.
    val q = localQ.current
    val now = nowNext.now
    val next = nowNext.next
    Column(
        Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ON NOW", color = q.ice, fontSize = 11.sp, fontFamily = Outfit, letterSpacing = 1.8.sp)
        Spacer(Modifier.height(4.dp))
        // With no channel, the fixed "Mini TV" name is shown instead.
        Text(
            channel?.name ?: "Mini TV",
            color = q.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // With no current programme, the time line and progress bar are both left out.
        if (now != null) {
            // A new formatter is built on each recomposition, and its times use the default time
            // zone.
            val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
            Text(
                "Now  ${now.title}   ${tf.format(Date(now.startMs))} – ${tf.format(Date(now.endMs))}",
                color = q.text, fontSize = 13.sp, fontFamily = Outfit, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // The track is a translucent full-width bar. The inner box takes the share of that
            // width given by now.progress(), so a progress of 0.25 fills a quarter of it with ice.
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                Box(Modifier.fillMaxWidth(now.progress()).height(3.dp).background(q.ice))
            }
        }
        // The next title is shown even when there is no current programme. Its spacer sits inside
        // the check, so no gap is left when next is absent.
        if (next != null) {
            Spacer(Modifier.height(6.dp))
            Text("Next  ${next.title}", color = q.muted, fontSize = 12.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

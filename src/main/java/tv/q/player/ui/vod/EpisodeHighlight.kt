/*
 * Lays out one episode as a fixed-height row: a rounded thumbnail with a watch badge and an
 * optional progress strip, a text column for title and plot, and an optional duration at the end.
 * The thumbnail's Artwork writes the URL it actually shows into the caller-owned previewSource
 * state. The same state is read back further down to decide whether to show the "Series artwork"
 * label, so that label follows whatever the Artwork callback last reported. Watch data comes from
 * looking up the episode id in watchById.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.home.WatchBadge
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark
import tv.q.player.ui.theme.LiveOnAir
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Episode row shown inside a NavHighlightBox on the series detail screen. */
@Composable
internal fun EpisodeHighlight(
    episode: Episode,
    tokens: QTokens,
    item: VodItem,
    previewSource: MutableState<String?>,
    watchById: Map<String, ContinueItem>,
) {
    // Padding is applied after the 94dp height, so the padding sits inside it and the content gets
    // 82dp: 94 minus 6 on top and 6 on bottom.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(94.dp)
            .padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip also rounds the progress strip drawn inside this box, not just the image.
        Box(
            modifier = Modifier
                .width(148.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(7.dp)),
        ) {
            // Fallbacks come from the item's backdrop and poster when the episode still is
            // unusable.
            Artwork(
                url = episode.still,
                label = episode.name,
                modifier = Modifier.fillMaxSize(),
                showLabel = false,
                fallbackUrls = EpisodePreview.artwork(null, item.backdrop, item.poster),
                onActiveUrl = { previewSource.value = it },
            )
            // A missing watchById entry passes null to VodWatch.of.
            val watchMark = VodWatch.of(watchById[episode.id])
            // With no entry the fraction is 0, which keeps the progress strip hidden.
            val fraction = watchById[episode.id]?.fraction ?: 0f
            WatchBadge(watchMark, Modifier.align(Alignment.TopEnd).padding(5.dp))
            // An in-progress mark with a zero fraction shows only the badge.
            if (watchMark == WatchMark.InProgress && fraction > 0f) {
                // The 0x99000000 colour gives a translucent black track under the green fill.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color(0x99000000)),
                ) {
                    // The fill is clamped to 8–100% of the width: 0.02 draws an 8% sliver so a
                    // barely started episode stays visible, and 1.3 draws full width.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction.coerceIn(0.08f, 1f))
                            .background(LiveOnAir.Green),
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column whatever width is left after the 148dp thumbnail, the 12dp
        // spacer and the duration text.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The episode number is zero-padded to two digits: 3 shows "E03", 12 shows "E12", 112
            // shows "E112".
            Text(
                "E${episode.episodeNum.toString().padStart(2, '0')}  ${episode.name}",
                color = tokens.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                EpisodePreview.description(episode.plot),
                color = tokens.muted,
                fontSize = 12.sp,
                fontFamily = outfit,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Reading previewSource.value here makes this check run again whenever Artwork reports
            // a different URL.
            if (
                EpisodePreview.isSeriesArtwork(
                    still = episode.still,
                    selected = previewSource.value,
                    backdrop = item.backdrop,
                    poster = item.poster,
                )
            ) {
                Text(
                    "Series artwork",
                    color = tokens.muted,
                    fontSize = 10.sp,
                    fontFamily = outfit,
                )
            }
        }
        // When the duration is null or blank it is omitted, so the text column keeps the freed
        // width.
        if (!episode.duration.isNullOrBlank()) {
            Text(
                episode.duration,
                color = tokens.muted,
                modifier = Modifier.padding(start = 12.dp, end = 4.dp),
                fontSize = 12.sp,
                fontFamily = outfit,
            )
        }
    }
}

/*
 * Composable header for one season row. It shows the season number and the episode count, and adds
 * a watched count when that count is nonzero. The episodes come from the seasons map keyed by
 * season number. An episode counts as watched when its ContinueItem, found by episode id, maps to
 * WatchMark.Watched.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.player.WatchMark
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

internal class SeriesDetailSeasonHeader(
    private val season: Int?,
    private val tokens: QTokens,
    private val seasons: Map<Int, List<Episode>>,
    private val watchById: Map<String, ContinueItem>,
) {
    @Composable
    fun invoke(navHighlightBox: BoxScope) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                text = "Season " + season,
                color = tokens.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
            )
            // A null season, or a season missing from the map, gives an empty list, so the
            // subtitle reads "0 episodes".
            val eps = season?.let { seasons[it] } ?: emptyList()
            // Episodes with no entry in watchById pass null to VodWatch.of; only results equal to
            // Watched are counted.
            val watched = eps.count { VodWatch.of(watchById[it.id]) == WatchMark.Watched }
            // For example, 10 episodes with 3 watched gives "10 episodes · 3 watched"; with 0
            // watched it gives "10 episodes".
            Text(
                text =
                    if (watched > 0) {
                        "${eps.size} episodes · $watched watched"
                    } else {
                        "${eps.size} episodes"
                    },
                color = tokens.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
            )
        }
    }
}

/*
 * Renders one cell of the upcoming-programme row as a lazy-list item lambda that picks its
 * programme from items by position. Focus comes only from the listings state and index match, and
 * the on-air flag comes from the programme itself. A click hands that programme to onClick. The
 * start-time line gets a format flag that depends on how wide the listing window is, and the title
 * is capped at two ellipsized lines inside a fixed 200 dp box.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Programme
import tv.q.player.data.model.isNow
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * Cell content of [UpcomingStrip]'s programme row: start time and title in a
 * highlight box, focused when it is the active listing and marked while the
 * programme is on air.
 */
internal class UpcomingStripItemContent(
    private val items: List<Programme>,
    private val listingsActive: Boolean,
    private val listingIndex: Int,
    private val onClick: (Programme) -> Unit,
    private val windowHours: Int,
    private val tokens: QTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // At most one cell is focused: with listingIndex 3 only index 3 qualifies, and none do
        // while listingsActive is false.
        val focused = listingsActive && listingIndex == i
        val isNow = p.isNow()
        // Keyed on onClick and p, the wrapper lambda stays the same instance across recompositions
        // until either of them changes.
        val click = remember(onClick, p) { { onClick(p) } }
        NavHighlightBox(
            isNow,
            focused,
            click,
            Modifier.width(200.dp),
            8.dp,
        ) {
            Column(
                Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    formatProgTime(p, windowHours > 24),
                    color = tokens.ice,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                )
                Text(
                    p.title,
                    color = tokens.text,
                    fontSize = 13.sp,
                    fontFamily = outfit,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

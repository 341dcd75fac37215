/*
 * Draws a category rail with a header, a filters toggle icon and a scrolling list of category
 * rows. The caller owns the selected id and the filters flag. Taps report back through onSelect
 * and onFilters. Remote focus comes from NavState's pane and categoryIndex, which drive both the
 * row highlight and automatic scrolling. In touch mode, scrolling is left to the finger.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

@Composable
fun VodFilterRail(rows: List<CatRow>, selected: String, nav: NavState, filters: Boolean, dropping: Boolean, onFilters: () -> Unit, onSelect: (String) -> Unit) {
    val tokens = localQ.current
    val state = rememberLazyListState()
    val fingerScroll = listsFollowFinger()
    // Keep the focused category in view when navigating with the remote
    LaunchedEffect(fingerScroll, nav.pane, nav.categoryIndex, rows.size) {
        // This runs only in remote mode, on the Categories pane, with at least one row.
        // scrollToItem jumps without animation to the first index that ListCenterLock computes
        // from the focused index, a window of 7 and the row count. The effect is keyed on
        // rows.size, so it also re-runs when the list grows or shrinks.
        if (!fingerScroll && nav.pane == NavPane.Categories && rows.isNotEmpty()) state.scrollToItem(ListCenterLock.firstVisible(nav.categoryIndex, 7, rows.size))
    }
    Column(Modifier.fillMaxSize().background(tokens.bg).padding(start = 8.dp, top = 2.dp, end = 2.dp)) {
        Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("CATEGORIES", Modifier.padding(start = 8.dp).weight(1f), color = tokens.muted, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp)
            // The row reserves a 40×24 slot, but wrapContentSize(unbounded = true) lets the 40×40
            // touch target overflow vertically without making the header taller.
            Box(Modifier.width(40.dp).height(24.dp).wrapContentSize(unbounded = true).size(40.dp).semantics { contentDescription = "Filters"; role = Role.Button; this.selected = filters }.navClickable(onFilters, onFilters), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(18.dp)) {
                    val color = if (filters) tokens.ice else tokens.muted
                    // Draws three slider tracks at 22%, 50% and 78% of the height, which is about
                    // 4, 9 and 14 dp on the 18 dp canvas. Their knobs alternate at 32%, 68% and
                    // 32% of the width.
                    repeat(3) { row ->
                        val y = size.height * (0.22f + row * 0.28f)
                        drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.6.dp.toPx())
                        drawCircle(color, 2.5.dp.toPx(), Offset(size.width * when (row) { 0 -> 0.32f; 1 -> 0.68f; else -> 0.32f }, y))
                    }
                }
                // When filters is true, an 18 dp underline sits 11 dp below the icon's centre.
                // This marks the toggle as on in addition to the colour change.
                if (filters) Box(Modifier.align(Alignment.Center).offset(y = 11.dp).width(18.dp).height(1.dp).background(tokens.ice))
            }
        }
        if (dropping) Text("OK to drop · Back to cancel", color = tokens.muted, fontSize = 10.sp, fontFamily = outfit)
        LazyColumn(Modifier.fillMaxSize(), state, userScrollEnabled = listsFollowFinger()) {
            // Rows are keyed by id, so ids must be unique. LazyColumn rejects duplicate keys.
            itemsIndexed(rows, key = { _, row -> row.id }) { index, row ->
                val active = row.id == selected
                // Selected and highlighted are independent. The highlight follows remote focus and
                // is hidden while filters is true.
                val highlighted = !filters && nav.pane == NavPane.Categories && nav.categoryIndex == index
                NavHighlightBox(active, highlighted, { onSelect(row.id) }, Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(row.name, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = if (active || highlighted) tokens.ice else tokens.text, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium, fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

/*
 * Draws a TV category rail: a muted header that can trigger the optional long-press home action,
 * and a lazy list of category rows reporting clicks by id through onSelect. Selection comes from
 * selectedId, and focus comes from the shared NavState. While the Categories pane is active and
 * finger scrolling is off, an effect keeps the focused row visible.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/** Vertical categories column — "CATEGORIES" label and a scrollable list. */
@Composable
fun CategoryList(
    categories: List<CatRow>, selectedId: String, nav: NavState,
    onSelect: (String) -> Unit, onHome: () -> Unit, homeLabel: String,
    modifier: Modifier = Modifier, onHomeLongPress: (() -> Unit)? = null,
) {
    val t = localQ.current
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val followCat = tv.q.player.ui.input.listsFollowFinger()
    val catActive = nav.pane == NavPane.Categories
    // Keep the focused category in view while the rail is active and not finger-scrolled.
    LaunchedEffect(followCat, catActive, nav.categoryIndex, categories.size) {
        // The list is left alone when finger scrolling is on, when another pane has focus, or when
        // there is nothing to scroll to.
        if (followCat || !catActive || categories.isEmpty()) return@LaunchedEffect
        // A negative focus index is clamped, so -1 scrolls as if row 0 were focused.
        val target = nav.categoryIndex.coerceAtLeast(0)
        // The first row to show is computed from the focused index, a seven-row window and the
        // list size.
        val first = ListCenterLock.firstVisible(target, 7, categories.size)
        // Any exception from scrollToItem is discarded, so the effect simply ends.
        runCatching {listState.scrollToItem(first)}
    }
    Column(modifier = modifier.padding(start = 8.dp, top = 2.dp, end = 2.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "CATEGORIES",
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                .navClickable({ onHomeLongPress?.invoke() }, onHomeLongPress),
            color = t.muted, fontSize = 11.sp, fontFamily = outfit, letterSpacing = 2.sp)
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            userScrollEnabled = tv.q.player.ui.input.listsFollowFinger(),
        ) {
            // Rows are keyed by category id, so duplicate ids make LazyColumn throw.
            itemsIndexed(categories, key = { _, cat -> cat.id }) { i, cat ->
                val selected = cat.id == selectedId
                // The focus highlight only shows while the rail is the active pane, but the
                // selection highlight stays.
                val focused = catActive && nav.categoryIndex == i
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
                        .navClickable({ onSelect(cat.id) }, null),
                ) {
                    Text(text = cat.name, fontSize = 11.sp, color = if (selected || focused) t.brand else t.muted)
                }
            }
        }
    }
}

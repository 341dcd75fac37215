/*
 * Draws an "UPCOMING" header with three look-ahead window pills above a horizontal row of
 * programme titles, and offers helpers to reach the open find field. The caller owns the hours,
 * listingIndex and focusedWindow state, and pill and entry clicks go back to it through onWindow
 * and onClick. UpcomingStrip holds the row's scroll state and passes each programme to
 * UpcomingStripEntry, which highlights only the entry at listingIndex.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Programme
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** The find field currently on screen. */
private fun findFieldText(state: MutableState<FindEditText?>): FindEditText? = state.value

/** Force the open field's IME back up. */
private fun openFindFieldIme(state: MutableState<FindEditText?>) {
    // The safe call makes this do nothing while no find field is open.
    findFieldText(state)?.openIme()
}

/**
 * Row of upcoming listings with look-ahead window pills; shows a note
 * when the selected window has no listings.
 */
@Composable
fun UpcomingStrip(
    programmes: List<Programme>,
    hours: Int,
    /** Index of the current listing. */
    listingIndex: Int,
    listingsActive: Boolean,
    /** Whether a window pill can show focus. */
    listingsFocusEnabled: Boolean,
    /** Which look-ahead window pill has focus. */
    focusedWindow: Int,
    onWindow: (Int) -> Unit,
    onClick: (Programme) -> Unit,
) {
    val tokens = LocalQ.current
    // Each pair holds a window length in hours and its pill label. A pill is selected when hours
    // equals its first value, and it is focused when its list index equals focusedWindow. For
    // example, hours = 120 selects "5 days", and an hours value not in this list selects no pill.
    val windows = listOf(24 to "24 hours", 120 to "5 days", 168 to "7 days")
    val listState = rememberLazyListState()
    val fingerScroll = listsFollowFinger()
    // Keep the current listing in view unless the list follows the finger.
    LaunchedEffect(fingerScroll, listingsActive, listingIndex, programmes.size) {
        // In finger-scroll mode the user scrolls the row directly, so auto-scrolling would fight
        // them.
        if (fingerScroll) return@LaunchedEffect
        if (!listingsActive || programmes.isEmpty()) return@LaunchedEffect
        // This keeps the target in range. With 5 programmes, listingIndex 9 scrolls to 4 and -1
        // scrolls to 0. The empty case has already returned, so lastIndex is at least 0.
        val target = listingIndex.coerceIn(0, programmes.lastIndex)
        // Any failure from scrollToItem is dropped instead of escaping the effect.
        runCatching { listState.scrollToItem(target) }
    }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "UPCOMING",
                color = tokens.muted,
                fontSize = 10.sp,
                fontFamily = outfit,
                letterSpacing = 1.6.sp,
            )
            windows.forEachIndexed { index, (h, label) ->
                val selected = hours == h
                // A pill shows focus only when window focus is enabled and its index matches
                // focusedWindow.
                val focused = listingsFocusEnabled && focusedWindow == index
                NavHighlightBox(
                    selected,
                    focused,
                    { onWindow(h) },
                    horizontalPadding = 16.dp,
                ) {
                    Text(label, color = tokens.muted, fontFamily = outfit)
                }
            }
        }
        // The scroll effect also skips empty lists, so listState drives nothing while this note
        // shows.
        if (programmes.isEmpty()) {
            Text("No listings in this window.", color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
        } else {
            LazyRow(
                Modifier.fillMaxWidth(),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                userScrollEnabled = listsFollowFinger(),
            ) {
                // Items are keyed by programme id, so ids must be unique within the list for
                // LazyRow.
                itemsIndexed(programmes, key = { _, pr -> pr.id }) { index, pr ->
                    UpcomingStripEntry(programmes, listingsActive, listingIndex, onClick, hours, tokens, index, pr)
                }
            }
        }
    }
}

/**
 * Draws one listing as a highlightable title pill that reports its programme when clicked.
 */
@Composable
private fun UpcomingStripEntry(
    programmes: List<Programme>,
    listingsActive: Boolean,
    listingIndex: Int,
    onClick: (Programme) -> Unit,
    hours: Int,
    tokens: QTokens,
    index: Int,
    pr: Programme,
) {
    val selected = index == listingIndex
    // At most one entry is selected, and it shows focus only while the listings row is active.
    val focused = listingsActive && selected
    NavHighlightBox(
        selected,
        focused,
        { onClick(pr) },
        horizontalPadding = 12.dp,
    ) {
        Text(pr.title, color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
    }
}

/*
 * One Home rail: its title over a horizontal row of cards, drawn by the rail item classes
 * (Rail*ItemContent, RailBlock*Item) and closed by the rail's trailing action (clear history, see
 * more). The row scrolls to keep the highlighted card in view while the rail is active.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * Draws one rail as a header and a scrolling row. The row's cells come from a per-variant builder
 * that returns a function taking the item scope and an index. Live and Continue rails end with a
 * "clear" action only when they have items. Movies and Series rails always end with "more", even
 * when empty. The three favourites rails have no trailing cell.
 */
@Composable
internal fun RailBlock(
    rail: HomeRail,
    artworkFallbacks: Map<String, List<String>>,
    favouriteNowById: Map<String, NowNext>,
    onSelectItem: (Int) -> Unit,
    rowActive: Boolean,
    itemIndex: Int,
    onChannel: (Channel) -> Unit,
    onContinue: (ContinueItem) -> Unit,
    onVod: (String) -> Unit,
    onSeries: (String) -> Unit,
    onSeeMoreMovies: () -> Unit,
    onSeeMoreSeries: () -> Unit,
    onClearLive: () -> Unit,
    onClearContinue: () -> Unit,
) {
    val q = LocalQ.current
    // The scroll state is remembered with this composable, so the row's offset survives
    // recomposition but resets if the rail leaves composition.
    val row = rememberLazyListState()
    // The effect restarts, cancelling any running scroll animation, whenever the rail gains or
    // loses the cursor or the cursor moves within it.
    LaunchedEffect(rowActive, itemIndex) {
        // An index outside 0 until rail.size, such as -1 or one past the end, leaves the row where
        // it is. An inactive rail never scrolls, so it keeps the position it was left at.
        if (rowActive && itemIndex in 0 until rail.size) row.animateScrollToItem(itemIndex)
    }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // The title brightens only on the active rail, which tells the user which row the cursor
        // is in.
        Text(
            rail.title,
            Modifier.padding(start = HomeContentInsets.StartDp.dp, bottom = 6.dp),
            color = if (rowActive) q.text else q.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
        )
        // The row's start padding uses the same inset as the title, so the first card lines up
        // under it.
        LazyRow(
            state = row,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(start = HomeContentInsets.StartDp.dp, end = HomeContentInsets.EndDp.dp),
        ) {
            when (rail) {
                is HomeRail.LiveNow -> {
                    // The builder is created once per pass over the row content and shared by
                    // every index, so per-item work stays inside the cell function.
                    val cell = RailBlockNavItem(rail.items, rowActive, itemIndex, onSelectItem, onChannel)
                    items(rail.items.size) { i -> cell(this, i) }
                    // An empty rail gets no clear action, because the cursor would otherwise land
                    // on a lone action with nothing to clear.
                    if (rail.items.isNotEmpty()) {
                        item(key = "clear") { with(ClearLiveHistoryItem(rowActive, itemIndex, rail, onSelectItem, onClearLive)) { invoke() } }
                    }
                }
                is HomeRail.Continue -> {
                    val cell = RailContinueItemContent(rail.items, artworkFallbacks, rowActive, itemIndex, onSelectItem, onContinue)
                    items(rail.items.size) { i -> cell(this, i) }
                    if (rail.items.isNotEmpty()) {
                        item(key = "clear") { with(ClearContinueHistoryItem(rowActive, itemIndex, rail, onSelectItem, onClearContinue)) { invoke() } }
                    }
                }
                is HomeRail.Movies -> {
                    val cell = RailVodItemContent(rail.items, rowActive, itemIndex, onSelectItem) { onVod(it.id) }
                    items(rail.items.size) { i -> cell(this, i) }
                    // The fixed key keeps the trailing cell's identity when the item count
                    // changes, so its state is not confused with a card's.
                    item(key = "more") { RailSeeMoreItem(rowActive, itemIndex, rail, onSelectItem, onSeeMoreMovies)(this) }
                }
                is HomeRail.Series -> {
                    val cell = RailSeriesItemContentA(rail.items, rowActive, itemIndex, onSelectItem) { onSeries(it.id) }
                    items(rail.items.size) { i -> cell(this, i) }
                    item(key = "more") { with(SeeMoreSeriesItem(rowActive, itemIndex, rail, onSelectItem, onSeeMoreSeries)) { invoke() } }
                }
                is HomeRail.Favourites -> {
                    // Favourite channels also take the now-playing map by id, so each tile can
                    // show its current programme.
                    val cell = RailBlockFavouriteItem(rail.items, favouriteNowById, rowActive, itemIndex, onSelectItem, onChannel)
                    items(rail.items.size) { i -> cell(this, i) }
                }
                is HomeRail.FavouriteMovies -> {
                    val cell = RailVodItemContent(rail.items, rowActive, itemIndex, onSelectItem) { onVod(it.id) }
                    items(rail.items.size) { i -> cell(this, i) }
                }
                is HomeRail.FavouriteSeries -> {
                    val cell = RailSeriesItemContentB(rail.items, rowActive, itemIndex, onSelectItem) { onSeries(it.id) }
                    items(rail.items.size) { i -> cell(this, i) }
                }
            }
        }
    }
}

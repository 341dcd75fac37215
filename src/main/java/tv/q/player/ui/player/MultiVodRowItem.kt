/*
 * Renders one row of a lazy picker list from a MultiPickerRows snapshot, looked up by the row
 * index the list passes in. The row is marked selected when its id matches the id of the media now
 * playing, and focused when the shared nav state points at the Content pane at this index.
 * Selecting the row first writes that focus into nav, then hands the row index and the shared
 * mutable states on to choose.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * One row of the multi-VOD picker list. Selecting it moves navigation focus
 * to the content pane at this row and then picks the entry.
 */
internal class MultiVodRowItem(
    private val rowSnapshot: MultiPickerRows,
    private val playing: MultiPaneMedia?,
    private val nav: MutableState<NavState>,
    private val rows: List<CatRow>,
    private val size: Int,
    private val series: MutableState<VodItem?>,
    private val visible: List<VodItem>,
    private val episodes: List<Episode>,
    private val coroutineScope: CoroutineScope,
    private val vm: PlayerViewModel,
    private val target: Int,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val seriesNav: MutableState<NavState>,
    private val message: MutableState<String?>,
    private val tokens: QTokens,
) {
    /**
     * Each call gets the list index and reads title, poster, subtitle and id for that same index
     * from the snapshot. The click lambda is remembered and rebuilt only when one of its listed
     * keys changes, so each index keeps its own handler.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val title = rowSnapshot.title(index)
        val poster = rowSnapshot.poster(index)
        val subtitle = rowSnapshot.subtitle(index)
        val currentId = playing?.args?.id
        val selected = currentId == rowSnapshot.id(index)
        val focused = nav.value.pane == NavPane.Content && nav.value.itemIndex == index
        val onSelect = remember(
            nav,
            index,
            rows,
            size,
            series,
            visible,
            episodes,
            coroutineScope,
            vm,
            target,
            onClose,
        ) {
            {
                // Writing nav before choose means choose gets a nav that already points at this
                // row. For example, selecting row 3 sets itemIndex to 3, so the focused check for
                // row 3 is true on the next recomposition.
                nav.value = nav.value.copy(pane = NavPane.Content, itemIndex = index)
                // choose receives the shared mutable states busy, series, seriesNav and message,
                // along with target, onClose and this row's index.
                chooseItem(
                    rows,
                    size,
                    visible,
                    episodes,
                    coroutineScope,
                    nav,
                    busy,
                    series,
                    seriesNav,
                    message,
                    vm,
                    target,
                    onClose,
                    index,
                )
            }
        }
        NavHighlightBox(
            selected,
            focused,
            onSelect,
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
        ) {
            // The highlight box gets selected, focused and onSelect, spans the full width, and has
            // 2dp of vertical padding that spaces the rows apart.
            MultiVodRowContent(poster, title, tokens, subtitle)
        }
    }
}

/** A picker row's poster beside its title and subtitle, as the picker's detail pane draws them. */
@Composable
internal fun MultiVodRowContent(poster: String?, title: String, tokens: QTokens, subtitle: String) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Artwork(poster, title, Modifier.width(40.dp).height(60.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = tokens.text, fontSize = 14.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = tokens.muted, fontSize = 11.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

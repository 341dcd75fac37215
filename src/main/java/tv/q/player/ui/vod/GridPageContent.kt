/*
 * Renders the VOD grid page as either an explanatory message or a fixed-column poster grid.
 * Clicking a poster writes its pane and position into the shared nav state, then hands the title's
 * id to onOpen. The focus highlight is read from that same nav state. Watch marks and progress
 * come from the watchById map, keyed by title id.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.q.player.data.model.Category
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.NavPoster
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.player.VodWatch
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * Content of the VOD grid page: an empty-state message, or the poster grid of [shown] titles.
 */
internal class GridPageContent(
    private val shown: List<VodItem>,
    private val tokens: QTokens,
    private val gridColumns: Int,
    private val gridState: LazyGridState,
    private val nav: MutableState<NavState>,
    private val watchById: State<Map<String, ContinueItem>>,
    private val onOpen: (String) -> Unit,
    private val cats: State<List<Category>>,
) {
    /**
     * The operator lets a holder call the instance like a composable function; the State reads
     * inside make it recompose when categories, nav or watch data change.
     */
    @Composable
    operator fun invoke() {
        // No categories at all means no VOD catalogue is loaded, while categories with an empty
        // list mean only the selected category is empty.
        if (shown.isEmpty()) {
            Text(
                if (cats.value.isEmpty())
                    "Nothing here yet. Add an Xtream playlist with VOD, or this M3U has no titles."
                else
                    "No titles in this category.",
                Modifier.padding(24.dp), tokens.muted, fontFamily = outfit,
            )
        } else {
            // With fixed columns, item index i sits in row i / gridColumns; for example, with 5
            // columns, index 12 is in row 2, column 2.
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                userScrollEnabled = listsFollowFinger(),
            ) {
                // Keys are title ids, matching the key that awaitGridItemVisible checks, and ids
                // must be unique within shown because lazy layouts reject duplicate keys; a title
                // with no watch entry gets progress 0.
                itemsIndexed(shown, key = { _, v -> v.id }) { i, v ->
                    NavPoster(
                        v.name, VodBrowse.posterStamp(v), v.poster, {
                        // Nav is updated before onOpen, so the clicked position is already
                        // recorded when the open handler runs; copy keeps the other nav fields.
                        nav.value = nav.value.copy(pane = NavPane.Content, itemIndex = i)
                        onOpen(v.id)
                    }, focused = nav.value.pane == NavPane.Content && nav.value.itemIndex == i,
                        width = 86.dp, mark = VodWatch.of(watchById.value[v.id]),
                        progress = watchById.value[v.id]?.fraction ?: 0f,
                    )
                }
            }
        }
    }
}

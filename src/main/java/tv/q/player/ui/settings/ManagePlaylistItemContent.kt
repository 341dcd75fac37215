/*
 * Draws the header row of a playlist's category management list: a summary of how many categories
 * are visible, followed by SHOW ALL and HIDE ALL buttons. Visibility is read from the hidden set,
 * and the current category label is read from nav. Clicking a button moves nav focus onto it and
 * then passes the shared state holders to toggle. A long press calls undoBulk with the bulkUndo
 * snapshot.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.Inter
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QTokens

/**
 * Holds the state holders that the row reads and forwards. It keeps no state of its own, so each
 * recomposition reads hidden, locked, pinOn and nav fresh.
 */
private class ManagePlaylistItemContent(
    val tokens: QTokens,
    val rows: List<Category>,
    val nav: MutableState<NavState>,
    val kind: MediaKind,
    val labels: List<String>,
    val scope: CoroutineScope,
    val bulkUndo: MutableState<Map<String, Boolean>?>,
    val repo: QRepository,
    val playlistId: String,
    val hidden: State<Set<String>>,
    val locked: State<Set<String>>,
    val pinOn: State<Boolean>,
    val busy: MutableState<Boolean>,
    val message: MutableState<String>,
    val verifyAction: MutableState<(() -> Unit)?>,
) {
    /**
     * Takes the LazyItemScope only so it can be called as a list item. The body never uses it.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(bottom = 6.dp)
                .background(tokens.surface),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // nav.value.categoryIndex must be a valid index into labels, or this lookup
                // throws.
                Text(
                    "All categories · ${labels[nav.value.categoryIndex]}",
                    color = tokens.text,
                    fontSize = 13.sp,
                    fontFamily = Outfit,
                )
                // A row counts as visible when its id is not in hidden. For example, 5 rows with 2
                // hidden ids give "3 / 5 visible".
                val visible = rows.count { it.id !in hidden.value }
                Text(
                    "$visible / ${rows.size} visible · parental locks unchanged",
                    color = tokens.muted,
                    fontSize = 10.sp,
                    fontFamily = Outfit,
                )
            }
            // Index 0 is SHOW ALL and index 1 is HIDE ALL. The same index serves as the button's
            // nav itemIndex.
            repeat(2) { idx ->
                // Set when every row already has the visibility this button applies.
                val actionSet = rows.all { row -> (row.id !in hidden.value) == (idx == 0) }
                // A button is highlighted only while the Content pane has focus and itemIndex
                // equals this button's index. For example, itemIndex 1 highlights HIDE ALL.
                val focus = nav.value.pane == NavPane.Content && nav.value.itemIndex == idx
                // With no rows, rows.all returns true, but this check still disables both buttons.
                val enabled = rows.isNotEmpty() && !actionSet
                // The keys are the state holders, not their contents. The lambda is rebuilt only
                // when a holder or the row list is replaced, and toggle reads current values
                // through the holders.
                val click = remember(nav, idx, rows, kind, labels, scope, bulkUndo, repo, playlistId, hidden, locked, pinOn) {
                    {
                        // Focus is moved to this button before toggle runs, so toggle sees a
                        // NavState that already points at it.
                        nav.value = nav.value.copy(
                            pane = NavPane.Content,
                            itemIndex = idx,
                        )
                        toggle(rows, kind, labels, scope, busy, nav, repo, playlistId, bulkUndo, message, hidden, locked, pinOn, verifyAction, idx)
                    }
                }
                val long = remember(bulkUndo, scope, repo, playlistId) { { undoBulk(scope, bulkUndo, busy, repo, playlistId, message) } }
                // SHOW ALL is 106 dp wide and HIDE ALL is 132 dp wide. When the button is not
                // active, SHOW ALL text is muted and HIDE ALL text uses the error colour.
                NavHighlightBox(
                    enabled,
                    focus,
                    click,
                    Modifier
                        .width(if (idx == 0) 106.dp else 132.dp)
                        .height(32.dp)
                        .padding(end = 4.dp),
                    6.dp,
                    long,
                ) { active ->
                    Text(
                        text = if (idx == 0) "SHOW ALL" else "HIDE ALL",
                        color = if (active) tokens.text else if (idx == 0) tokens.muted else tokens.error,
                        fontSize = 9.sp,
                        fontFamily = Inter,
                    )
                }
            }
        }
    }
}

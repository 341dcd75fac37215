/*
 * Renders one category row in the playlist settings: the name, an adult-protection note when
 * looksAdult flags the name, two focusable cells for visibility and lock, and a 1dp divider below.
 * Each cell's value comes from the shared hiddenIds and lockedIds sets. Its highlight comes from
 * the navigation state. Its click handler is built by categoryRowAction, which receives the same
 * state holders (busy, message, verifyAction, bulkUndo) that the rest of the settings screen
 * shares.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QTokens

/**
 * One compact category row: category name, a visibility cell and a lock cell.
 * The two cells of the row at [index] take the focus indices (index + 1) * 2 and
 * (index + 1) * 2 + 1.
 */
@Composable
internal fun PlaylistCategoryRow(
    index: Int,
    c: Category,
    tok: QTokens,
    nav: MutableState<NavState>,
    rows: List<Int>,
    kind: MediaKind,
    labels: List<String>,
    scope: CoroutineScope,
    bulkUndo: MutableState<CategoryUndo?>,
    repo: QRepository,
    playlistId: String,
    hiddenIds: State<Set<String>>,
    lockedIds: State<Set<String>>,
    pinOn: State<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    verifyAction: MutableState<String?>
) {
    // A category counts as visible when its id is absent from the hidden set, so an empty set
    // shows every row as visible.
    val visible = c.id !in hiddenIds.value
    val locked = c.id in lockedIds.value
    // Cells light up only while the content pane owns focus, so a matching itemIndex in another
    // pane never highlights them.
    val inContent = nav.value.pane == NavPane.Content
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
        ) {
            Text(
                c.name, fontSize = 13.sp, fontFamily = Outfit, color = tok.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The note depends only on the name as passed here, not on the lock set.
            if (looksAdult(c.name, null)) {
                Text(
                    "Automatic adult protection", fontSize = 10.sp,
                    fontFamily = Outfit, color = tok.muted
                )
            }
        }
        for (col in 0..1) {
            // Row 0 gets indices 2 and 3, and row 3 gets 8 and 9. Row cells therefore never use
            // indices 0 or 1.
            val focusIdx = (index + 1) * 2 + col
            // Column 0 shows visibility and column 1 shows the lock.
            val value = if (col == 0) visible else locked
            // The handler is cached across recompositions. The keys are the state holders
            // themselves, not their current values, so toggling a set's contents does not rebuild
            // it; only a new index, holder or list does.
            val onClick = remember(
                nav, focusIdx, rows, kind, labels, scope, bulkUndo,
                repo, playlistId, hiddenIds, lockedIds, pinOn
            ) {
                categoryRowAction(
                    focusIdx, nav, rows, kind, labels, scope, busy, repo, playlistId,
                    bulkUndo, message, hiddenIds, lockedIds, pinOn, verifyAction
                )
            }
            // The cell is highlighted only when its focus index matches the current item in the
            // content pane. The visibility cell is narrower (106dp) than the lock cell (132dp).
            NavHighlightBox(
                false,
                inContent && nav.value.itemIndex == focusIdx,
                onClick,
                Modifier
                    .width(if (col == 0) 106.dp else 132.dp)
                    .height(32.dp)
                    .padding(end = 4.dp),
                6.dp
            ) {
                playlistItemHighlight(col, value, tok)
            }
        }
    }
    // A full-width stroke line separates this row from the next one.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(tok.stroke)
    )
}

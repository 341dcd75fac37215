/*
 * Wraps one button's select action as a plain () -> Unit, so it can be passed wherever a click
 * lambda is expected. Invoking it first points nav at the Content pane at index at. It then calls
 * toggle with the same state holders and that index.
 */
package tv.q.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

private class ManagePlaylistSelectAction(
    val at: Int,
    val nav: MutableState<NavState>,
    val rows: List<Category>,
    val kind: MediaKind,
    val labels: List<String>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val repo: QRepository,
    val playlistId: String,
    val bulkUndo: MutableState<Map<String, Boolean>?>,
    val message: MutableState<String>,
    val hidden: State<Set<String>>,
    val locked: State<Set<String>>,
    val pinOn: State<Boolean>,
    val verifyAction: MutableState<(() -> Unit)?>,
) : () -> Unit {
    /**
     * Focus is written before toggle, so toggle reads a NavState whose itemIndex equals at.
     */
    override fun invoke() {
        nav.value = nav.value.copy(
            pane = NavPane.Content,
            itemIndex = at,
        )
        toggle(rows, kind, labels, scope, busy, nav, repo, playlistId, bulkUndo, message, hidden, locked, pinOn, verifyAction, at)
    }
}

/*
 * Bundles one reorder's state: its snapshot and draft, row, captured environment, and the
 * navigation state it started from. It also holds a fresh key tracker per session and flags for
 * committing and showing the readback.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.ui.nav.NavState

internal data class MyListMoveSession(
    val snapshot: ReorderSnapshot,
    val draft: ReorderDraft,
    val row: Int,
    val environment: List<Any?>,
    val origin: NavState,
    val keys: MyListMoveKeys = MyListMoveKeys(),
    val committing: Boolean = false,
    val showingReadback: Boolean = false,
)

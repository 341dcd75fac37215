/*
 * Holds one in-guide channel reorder session: its token, library scope, origin navigation state,
 * draft, optional snapshot and two phase flags.
 */
package tv.q.player.ui.guide

import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderDraft
import tv.q.player.data.library.ReorderSnapshot
import tv.q.player.ui.nav.NavState

/**
 * In-guide move channel session. [busy] is true while capturing or
 * committing.
 */
data class GuideFavouriteChannelMove(
    val token: Long,
    val library: LibraryScope,
    val environment: List<Any>,
    val origin: NavState,
    val draft: ReorderDraft,
    val ticket: ReorderSnapshot? = null,
    val capturing: Boolean = true,
    val committing: Boolean = false,
) {
    /**
     * A new session is busy by default, since capturing starts out true.
     */
    val busy: Boolean get() = capturing || committing
}

/*
 * Turns a back press into an action: an open modal closes first, then a held state resumes, then
 * another pane or the first content item goes Home.
 */
package tv.q.player.ui.mylist

import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

object MyListBackPolicy {
    enum class Action { Top, Home, CloseModal, Resume }

    fun decide(state: NavState, modal: Boolean, held: Boolean): Action = when {
        modal -> Action.CloseModal
        held -> Action.Resume
        state.pane != NavPane.Content -> Action.Home
        state.rowIndex == 0 && state.itemIndex == 0 -> Action.Home
        else -> Action.Top
    }
}

/*
 * Click action for a programme result that selects index i first, then passes the programme to
 * onProgramme.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Programme

internal class SearchRailProgrammeAction(
    private val onSelectItem: (Int) -> Unit,
    private val i: Int,
    private val onProgramme: (Programme) -> Unit,
    private val programme: Programme,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectItem(i)
        onProgramme(programme)
    }
}

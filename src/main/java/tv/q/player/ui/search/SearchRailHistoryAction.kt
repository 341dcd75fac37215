/*
 * Click action for a history entry that marks index i selected, then hands the entry text to
 * onHistory.
 */
package tv.q.player.ui.search

internal class SearchRailHistoryAction(
    private val onSelectItem: (Int) -> Unit,
    private val i: Int,
    private val onHistory: (String) -> Unit,
    private val item: String,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectItem(i)
        onHistory(item)
    }
}

/*
 * Click handler for one ContinueItem: it first reports its index as selected, then passes the item
 * to onContinue.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.ContinueItem

internal class ContinueItemClick(private val onSelectItem: (Int) -> Unit,
    private val index: Int,
    private val onContinue: (ContinueItem) -> Unit,
    private val item: ContinueItem) : () -> Unit {
    override fun invoke() {
        onSelectItem(index)
        onContinue(item)
    }
}

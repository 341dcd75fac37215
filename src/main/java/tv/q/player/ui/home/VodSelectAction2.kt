/*
 * Click handler that first reports the item's index through onSelectItem, then opens the VOD item
 * by its id.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.VodItem

private class VodSelectAction2(
    private val onSelectItem: (Int) -> Unit,
    private val index: Int,
    private val onVod: (String) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onSelectItem(index)
                        onVod(item.id)
                    }
}

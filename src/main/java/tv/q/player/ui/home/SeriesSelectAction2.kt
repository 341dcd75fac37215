/*
 * Click handler that first reports the item's index through onSelectItem, then opens the series by
 * the item's id.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.VodItem

private class SeriesSelectAction2(
    private val onSelectItem: (Int) -> Unit,
    private val index: Int,
    private val onSeries: (String) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onSelectItem(index)
                        onSeries(item.id)
                    }
}

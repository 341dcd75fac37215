/*
 * Click handler that reports the captured category's id to onSelect.
 */
package tv.q.player.ui.browse

internal class CategoryRowSelect(
    private val onSelect: (String) -> Unit,
    private val cat: CatRow,
) : () -> Unit {
    override operator fun invoke() {
        onSelect(cat.id)
    }
}

/*
 * Turns a key function that takes tokens into the index-based key form, using the tokens at each
 * index.
 */
package tv.q.player.ui.components

import tv.q.player.ui.theme.QTokens

/** Maps an item index to the key of the item at that position. */
class ThemeSwatchRowKey(
    private val key: (QTokens) -> Any,
    private val items: List<QTokens>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

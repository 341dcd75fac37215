/*
 * Turns a content-type function that takes tokens into index form; it may return null, as
 * ThemeSwatchRowDefaultKey does.
 */
package tv.q.player.ui.components

import tv.q.player.ui.theme.QTokens

/** Maps an item index to the content type of the item at that position. */
class ThemeSwatchRowContentType(
    private val contentType: (QTokens) -> Any?,
    private val items: List<QTokens>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

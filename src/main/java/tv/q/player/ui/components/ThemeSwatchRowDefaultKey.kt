/*
 * Returns null for any item, so all items share one content type.
 */
package tv.q.player.ui.components

/** Default `contentType` lambda: every item gets a null content type. */
object ThemeSwatchRowDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

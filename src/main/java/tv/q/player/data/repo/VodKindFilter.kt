/*
 * Keep-or-drop predicate for VOD kind results, where true keeps the item.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.VodItem

/** Same hidden-category + PIN-adult gate as [VodPageFilter]. */
private class VodKindFilter(
    private val excluded: Set<String>,
    private val pin: Boolean,
) {
    /**
     * For example, an item outside excluded with pin false is kept whatever looksAdult would
     * return.
     */
    suspend operator fun invoke(item: VodItem): Boolean =
        item.categoryId !in excluded && !(pin && looksAdult(item.genre, item.name))
}

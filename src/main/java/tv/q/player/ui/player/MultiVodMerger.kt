/*
 * Joins selected and global categories into one list with selected first; duplicates are kept.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Category

internal class MultiVodMerger {
    operator fun invoke(
        selected: List<Category>,
        globalSelected: List<Category>
    ): List<Category> {
        return selected + globalSelected
    }
}

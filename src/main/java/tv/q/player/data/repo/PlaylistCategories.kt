/*
 * Concatenates live, VOD and series categories in that order and converts them to models, without
 * deduplicating or sorting.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category

internal fun mergePlaylistCategories(
    live: List<CategoryEntity>,
    vod: List<CategoryEntity>,
    series: List<CategoryEntity>,
): List<Category> {
    return (live + vod + series).map { it.toModel() }
}

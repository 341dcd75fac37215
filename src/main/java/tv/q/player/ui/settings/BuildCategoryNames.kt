package tv.q.player.ui.settings

import tv.q.player.data.model.Category

/** Merge every category into one id → name map. */
internal suspend fun buildCategoryNames(
    live: List<Category>,
    movies: List<Category>,
    series: List<Category>,
): Map<String, String> = (live + movies + series).associate { it.id to it.name }

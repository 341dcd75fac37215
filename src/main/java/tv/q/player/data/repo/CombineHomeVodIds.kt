/*
 * Builds the excluded-category ids and flag used for home VOD, adding adult-named categories only
 * when the flag is set.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

/**
 * Combining step of [QRepository.observeHomeVod]: merges [hiddenIds] with, when
 * [hiddenByAdultName] is set, the ids of [cats] whose names look adult. The
 * flag is passed through unchanged next to the distinct ids.
 */
internal fun combineHomeVodIds(
    hiddenIds: Set<String>,
    hiddenByAdultName: Boolean,
    cats: List<Category>,
): Pair<List<String>, Boolean> {
    // Adding to a Set yields a Set, so an id both hidden and adult-named appears once.
    val hidden = hiddenIds +
        (if (hiddenByAdultName) cats.filter { looksAdult(it.name, null) }.map { it.id } else emptyList())
    return hidden.distinct() to hiddenByAdultName
}

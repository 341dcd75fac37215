/*
 * Builds the pair consumed by emitVisibleChannels, where the Boolean returned is hideAdult itself.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

// Collects the ids of this playlist's categories that are hidden or filtered as adult.
internal fun visibleChannelIds(
    categories: List<Category>,
    hidden: Set<String>,
    hideAdult: Boolean,
    playlistId: String,
): Pair<List<String>, Boolean> {
        val ids = categories.filter { it.playlistId == playlistId }.filter {
            // An id in hidden matches even when hideAdult is false, and looksAdult is only
            // evaluated when hideAdult is true.
            it.id in hidden || (hideAdult && looksAdult(it.name, null))
        }.map { it.id }
    return ids to hideAdult
}

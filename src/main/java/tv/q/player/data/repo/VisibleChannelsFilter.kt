/*
 * Narrows channels to those of one playlist, dropping hidden categories and, when the adult filter
 * is on, adult-looking categories and channels.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

class VisibleChannelsFilter {
    suspend operator fun invoke(
        channels: List<Channel>,
        hiddenCategoryIds: Set<String>,
        adultFilter: Boolean,
        categories: List<Category>,
        playlist: Playlist?,
    ): List<Channel> {
        // Category names that looksAdult are gathered into a set only when filtering is on.
        val adultCategoryIds = if (adultFilter) {
            categories.filter { looksAdult(it.name, null) }.mapTo(HashSet()) { it.id }
        } else {
            emptySet()
        }

        // A null playlist lets through only channels whose playlistId is null.
        return channels.filter {
            it.playlistId == playlist?.id &&
                it.categoryId !in hiddenCategoryIds &&
                it.categoryId !in adultCategoryIds &&
                (
                    !adultFilter ||
                        !it.isAdult &&
                        !looksAdult(it.groupTitle, it.name)
                    )
        }
    }
}

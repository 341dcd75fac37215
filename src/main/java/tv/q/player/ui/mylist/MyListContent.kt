/*
 * Builds the channel and VOD lists for the My List screen from full playlist data, plus the
 * subtitle under a channel. Both filters return an empty list when no playlist is active. They
 * keep only items from that playlist whose category is not hidden, and with parental control on
 * they also drop adult content.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.looksAdult

internal object MyListContent {
    fun tvSubtitle(nowNext: NowNext): String =
        nowNext.now?.title?.takeIf { it.isNotBlank() } ?: "Programme unavailable"

    fun tv(
        items: List<Channel>,
        activeId: String?,
        hidden: Set<String>,
        parental: Boolean,
    ): List<Channel> = activeId?.let { active ->
        items.filter { channel ->
            channel.playlistId == active &&
                channel.categoryId !in hidden &&
                (!parental || !channel.isAdult)
        }
    }.orEmpty()

    fun vod(
        items: List<VodItem>,
        activeId: String?,
        kind: MediaKind,
        categories: List<Category>,
        hidden: Set<String>,
        parental: Boolean,
    ): List<VodItem> = activeId?.let { active ->
        // With parental control on, whole categories whose name looks adult are dropped too.
        val adultCategories = if (parental) {
            // Only the category name is checked here, with null as the second argument.
            categories.filter { looksAdult(it.name, null) }.mapTo(mutableSetOf()) { it.id }
        } else {
            emptySet()
        }
        // Channels rely on their isAdult flag, while VOD items are judged by looksAdult on their
        // genre and name.
        items.filter { item ->
            item.playlistId == active &&
                item.kind == kind &&
                item.categoryId !in hidden &&
                item.categoryId !in adultCategories &&
                (!parental || !looksAdult(item.genre, item.name))
        }
    }.orEmpty()
}

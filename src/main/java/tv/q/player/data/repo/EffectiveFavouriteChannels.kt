/*
 * Converts channel entities to models and asks LibraryPolicy for favourites, either individual
 * picks only or the effective set that also weighs the visible scope and an optional group.
 */
package tv.q.player.data.repo

import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.model.Channel

fun effectiveFavouriteChannels(
    list: List<ChannelEntity>,
    favourites: List<FavouriteEntity>,
    individualOnly: Boolean,
    visibleScope: LibraryScope,
    group: String?
): List<Channel> {
    val channels = list.map { it.toModel() }
    // Only favourites of kind "LIVE" count; their item ids form the personal list.
    val personal = favourites.filter { it.kind == "LIVE" }.map { it.itemId }
    return if (individualOnly) {
        LibraryPolicy.individual(visibleScope, channels, personal)
    } else {
        LibraryPolicy.effective(visibleScope, channels, personal, group)
    }
}

/*
 * Merges channel ids with non-LIVE favourite item ids. Channel ids come first, and a duplicate
 * keeps only its first occurrence.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.model.Channel

@Suppress("UNUSED")
private object FavouritesCombiner {
    operator fun invoke(favourites: List<FavouriteEntity>, channels: List<Channel>): List<String> =
        (channels.map { it.id } +
            favourites.filter { it.kind != "LIVE" }.map { it.itemId }).distinct()
}

/*
 * Builds the favourite and Mylist menu entries and their texts. LIVE items use favourite wording
 * and every other kind uses Mylist wording. Ids from item are decoded back to a wanted state by
 * wanted.
 */
package tv.q.player.ui.menu

import tv.q.player.data.model.MediaKind

object FavouriteMenu {
    const val AddMyList = "Add to Mylist"
    const val AddedMyList = "Added to Mylist"

    fun myListLabel(saved: Boolean): String =
        if (saved) AddedMyList else AddMyList

    /**
     * The entry offers the opposite of the current state: saved = true gives the id fav_remove,
     * which wanted maps to false, so selecting it unsaves the item.
     */
    fun item(saved: Boolean, kind: MediaKind = MediaKind.LIVE): TvMenuItem =
        TvMenuItem(
            id = if (saved) "fav_remove" else "fav_add",
            label = if (kind == MediaKind.LIVE) {
                if (saved) "Remove favourite" else "Add favourite"
            } else if (saved) {
                "Remove from Mylist"
            } else {
                "Add to Mylist"
            },
        )

    /** Decode a selected menu id into the desired favourite state, or null for other ids. */
    fun wanted(id: String): Boolean? = when (id) {
        "fav_add" -> true
        "fav_remove" -> false
        else -> null
    }

    /**
     * For example, LIVE with saved = true gives "Added to TV favourites", while MOVIE with saved =
     * false gives "Removed from Mylist".
     */
    fun confirmation(kind: MediaKind, saved: Boolean): String =
        if (kind == MediaKind.LIVE) {
            val category = when (kind) {
                MediaKind.MOVIE -> "movie"
                MediaKind.SERIES, MediaKind.EPISODE -> "series"
                MediaKind.LIVE -> "TV"
            }
            if (saved) "Added to $category favourites" else "Removed from $category favourites"
        } else if (saved) {
            "Added to Mylist"
        } else {
            "Removed from Mylist"
        }
}

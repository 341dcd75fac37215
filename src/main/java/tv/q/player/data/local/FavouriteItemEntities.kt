package tv.q.player.data.local

import androidx.room.DatabaseView
import androidx.room.Entity

/**
 * A favourite of a playlist, in its lane order; `type` is "channel" or a VOD kind. The favourites
 * themselves are written to `favourites`; this view files each one under its playlist, in the
 * order it was added.
 */
@DatabaseView(
    viewName = "favourite_items",
    value = """SELECT vod.playlistId AS playlistId, vod.kind AS type, vod.id AS itemId, favourites.addedAt AS sortIndex
        FROM favourites JOIN vod ON vod.id = favourites.id AND vod.kind = favourites.kind
        UNION ALL
        SELECT channels.playlistId AS playlistId, 'channel' AS type, channels.id AS itemId, favourites.addedAt AS sortIndex
        FROM favourites JOIN channels ON channels.id = favourites.id AND favourites.kind = 'LIVE'""",
)
data class FavouriteItemEntity(
    val playlistId: String,
    val type: String,
    val itemId: String,
    val sortIndex: Long,
)

/** A favourite channel filed under a personal favourite group, named by its category. */
@Entity(tableName = "personal_favourite_items", primaryKeys = ["type", "itemId", "categoryName"])
data class PersonalFavouriteItemEntity(
    val type: String,
    val itemId: String,
    val categoryName: String,
    val sortIndex: Int,
)

/** One watched VOD item, per playlist source, for the history lanes. */
@Entity(tableName = "history_items", primaryKeys = ["playlistId", "type", "itemId", "sourceKey"])
data class HistoryItemEntity(
    val playlistId: String,
    val type: String,
    val itemId: String,
    val sourceKey: String,
    val watchedAt: Long,
)

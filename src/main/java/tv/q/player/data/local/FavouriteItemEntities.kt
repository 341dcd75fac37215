package tv.q.player.data.local

import androidx.room.Entity

/** A favourite of a playlist, in its lane order; `type` is "channel" or a VOD kind. */
@Entity(tableName = "favourite_items", primaryKeys = ["playlistId", "type", "itemId"])
data class FavouriteItemEntity(
    val playlistId: String,
    val type: String,
    val itemId: String,
    val sortIndex: Int,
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

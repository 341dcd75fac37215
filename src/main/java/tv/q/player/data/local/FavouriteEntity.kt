/*
 * Room row marking one favourite item.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "favourites",
    primaryKeys = ["id", "kind"]
)
/**
 * The key spans itemId and kind, so an itemId appears once per kind.
 */
data class FavouriteEntity(
    @ColumnInfo(name = "id") val itemId: String,
    /** Type of the favourite item */
    val kind: String,
    val addedAt: Long
)

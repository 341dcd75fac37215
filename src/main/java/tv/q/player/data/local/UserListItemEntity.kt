package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.Index

/** One item of a user list, ordered by position. */
@Entity(tableName = "user_list_items", primaryKeys = ["listId", "itemId"], indices = [Index("itemId")])
data class UserListItemEntity(
    val listId: String,
    val itemId: String,
    val position: Long,
)

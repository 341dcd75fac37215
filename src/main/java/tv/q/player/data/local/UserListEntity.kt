package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user-made list of channels or VOD; `kind` is the MediaKind name. */
@Entity(tableName = "user_lists")
data class UserListEntity(
    @PrimaryKey val id: String,
    val name: String,
    val kind: String,
    val createdAt: Long,
)

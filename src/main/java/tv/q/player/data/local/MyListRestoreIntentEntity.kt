package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A pending restore of a list backup, kept in a single slot.
 */
@Entity(tableName = "my_list_restore_intent")
data class MyListRestoreIntentEntity(
    @PrimaryKey val slot: Int = 1,
    val token: String, val playlistId: String, val profileId: String,
    val sourceIdentity: String, val backupJson: String,
)

package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Saved playback position of one movie, series or episode. `kind` is the MediaKind name, stored
 * in the `type` column, compared without regard to case.
 */
@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "type", collate = ColumnInfo.NOCASE) val kind: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val title: String,
    val artwork: String?,
    val streamUrl: String,
    val playlistId: String? = null,
    /** Source the row was watched under; "0" until bound. */
    val sourceKey: String = "0",
)

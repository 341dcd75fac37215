package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** An item of a playlist that was watched, with the time it was watched at. */
@Entity(tableName = "zaps")
data class ZapEntity(
    @PrimaryKey @ColumnInfo(name = "id") val itemId: String,
    val playlistId: String,
    val categoryId: String?,
    @ColumnInfo(name = "afterKind") val kind: String,
    val name: String,
    val logo: String?,
    val streamUrl: String,
    @ColumnInfo(name = "zappedAt") val watchedAt: Long,
    /** Key of this zap in the trimmed history: playlist, kind and item. */
    val afterKey: String = "$playlistId|$kind|$itemId",
)

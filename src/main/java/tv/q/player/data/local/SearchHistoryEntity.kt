package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One remembered search query and when it was last run. */
@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey val query: String,
    val at: Long,
)

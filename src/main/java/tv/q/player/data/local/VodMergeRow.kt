package tv.q.player.data.local

import androidx.room.ColumnInfo

/** The seven VOD columns that CatalogDao.vodForMerge reads. */
data class VodMergeRow(
    val id: String,
    val name: String,
    val kind: String,
    val categoryId: String?,
    val tmdbId: String?,
    val poster: String?,
    @ColumnInfo(name = "number") val sortOrder: Int,
)

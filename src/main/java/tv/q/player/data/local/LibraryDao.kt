/*
 * Exposes favourites and playback progress through Room: Flow queries re-emit when their table
 * changes, suspend calls do one-off reads and writes, and REPLACE inserts keep one row per key, so
 * saving progress again overwrites the earlier position.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryDao {
    // Favourites
    @Query("SELECT id FROM favourites") fun observeFavouriteIds(): Flow<List<String>>
    @Query("SELECT * FROM favourites ORDER BY addedAt DESC") fun observeFavourites(): Flow<List<FavouriteEntity>>
    @Query("SELECT EXISTS(SELECT 1 FROM favourites WHERE id = :id)") suspend fun isFavourite(id: String): Boolean
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun addFavourite(item: FavouriteEntity)
    @Query("DELETE FROM favourites WHERE id = :id") suspend fun removeFavourite(id: String)

    // Progress
    @Query("SELECT * FROM progress WHERE durationMs > 0 "+
        "AND (:playlistId IS NULL OR playlistId = :playlistId) ORDER BY updatedAt DESC LIMIT 50")
    /**
     * A null playlistId makes the first test true, so every playlist matches; rows with no
     * positive duration are skipped, and only the 50 most recently updated come back.
     */
    fun observeContinue(playlistId: String? = null): Flow<List<ProgressEntity>>

    @Query("SELECT * FROM progress WHERE durationMs > 0") fun observeAllProgress(): Flow<List<ProgressEntity>>
    fun observeProgress(): Flow<List<ProgressEntity>> = observeAllProgress()
    @Query("SELECT * FROM progress WHERE id = :id") suspend fun progress(id: String): ProgressEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertProgress(item: ProgressEntity)
    /** Returns all progress rows whose id is in [ids]. */
    @Query("SELECT * FROM progress WHERE id IN (:ids)")
    suspend fun progressForIds(ids: List<String>): List<ProgressEntity>
    @Query("SELECT * FROM progress WHERE type = 'episode'")
    suspend fun episodeProgress(): List<ProgressEntity>

    @Query("DELETE FROM progress WHERE id = :id") suspend fun clearProgress(id: String)
    /**
     * Removes every progress row, for all playlists, unlike clearProgress, which drops one id.
     */
    @Query("DELETE FROM progress") suspend fun clearAllProgress()
}

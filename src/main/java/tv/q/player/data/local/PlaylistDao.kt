/*
 * Reads and writes playlists through Room; both listing queries put the active playlist first,
 * then the most recently refreshed, and activation switches which single row is active.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
@Suppress("unused")
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY isActive DESC, lastRefreshedAt DESC")
    fun observeAll(): Flow<List<PlaylistEntity>>

    fun observePlaylists(): Flow<List<PlaylistEntity>> = observeAll()

    @Query("SELECT * FROM playlists ORDER BY isActive DESC, lastRefreshedAt DESC")
    suspend fun all(): List<PlaylistEntity>

    @Query("SELECT * FROM playlists WHERE id = :id") suspend fun byId(id: String): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<PlaylistEntity?>

    @Query("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1") suspend fun active(): PlaylistEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(entity: PlaylistEntity)
    @Query("UPDATE playlists SET isActive = 0") suspend fun clearActive()
    @Query("UPDATE playlists SET isActive = 1 WHERE id = :id") suspend fun setActive(id: String)

    /**
     * Both updates run in one transaction, so readers never see the switch half done; if id
     * matches no playlist, clearActive still runs and nothing is left active.
     */
    @Transaction
    suspend fun activate(id: String) { clearActive(); setActive(id) }

    @Query("DELETE FROM playlists WHERE id = :id") suspend fun delete(id: String)
}

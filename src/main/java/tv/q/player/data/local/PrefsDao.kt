/*
 * Stores per-category preferences, recent zaps and one progress update through Room. Category
 * prefs are keyed by id, and their pinned and hidden flags drive the observe queries; zaps are
 * read per playlist, newest first, while trimZaps caps the whole table.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
@Suppress("unused")
interface PrefsDao {
    // Category prefs
    @Query("SELECT * FROM category_prefs") suspend fun allPrefs(): List<CategoryPrefEntity>
    @Query("SELECT * FROM category_prefs") fun observePrefs(): Flow<List<CategoryPrefEntity>>
    fun observeCategoryPrefs(): Flow<List<CategoryPrefEntity>> = observePrefs()
    @Query("SELECT * FROM category_prefs WHERE id = :id") suspend fun pref(id: String): CategoryPrefEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertPref(item: CategoryPrefEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPrefs(items: List<CategoryPrefEntity>)
    @Query("DELETE FROM category_prefs WHERE id = :id") suspend fun deletePref(id: String)

    // Zaps
    @Query("SELECT * FROM zaps WHERE id = :id")
    suspend fun zap(id: String): ZapEntity?

    @Query("SELECT * FROM zaps WHERE playlistId = :playlistId AND afterKind = :kind ORDER BY zappedAt DESC LIMIT :limit")
    fun observeZaps(playlistId: String, kind: String, limit: Int): Flow<List<ZapEntity>>

    /**
     * Same as observeZaps but across every afterKind of the playlist.
     */
    @Query("SELECT * FROM zaps WHERE playlistId = :playlistId ORDER BY zappedAt DESC LIMIT :limit")
    fun observeZapsAll(playlistId: String, limit: Int): Flow<List<ZapEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertZap(item: ZapEntity)
    @Query("DELETE FROM zaps WHERE playlistId = :playlistId AND afterKind = :kind")
    suspend fun clearZaps(playlistId: String, kind: String)
    /**
     * OFFSET 6 skips the six newest zaps across all playlists and LIMIT -1 takes every later row,
     * so with ten rows, rows carrying the afterKeys of the four oldest are deleted.
     */
    @Query("DELETE FROM zaps WHERE afterKey IN (SELECT afterKey FROM zaps ORDER BY zappedAt DESC LIMIT -1 OFFSET 6)")
    suspend fun trimZaps()

    // Watch history of VOD items, per playlist source
    @Query("SELECT * FROM history_items WHERE playlistId = :playlistId AND type = :type AND itemId = :itemId AND sourceKey = :sourceKey")
    suspend fun historyItem(playlistId: String, type: String, itemId: String, sourceKey: String): HistoryItemEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertHistoryItem(item: HistoryItemEntity)

    // Binds this playlist's progress rows whose sourceKey is 0 to the given source.
    @Query("UPDATE progress SET sourceKey = :sourceKey WHERE playlistId = :playlistId AND sourceKey = 0")
    suspend fun bindHistorySource(playlistId: String, sourceKey: String)

    /**
     * Returns only ids of categories flagged pinned; observeHiddenIds does the same for the hidden
     * flag.
     */
    @Query("SELECT id FROM category_prefs WHERE pinned=1") fun observePinnedIds(): Flow<List<String>>
    @Query("SELECT * FROM category_prefs WHERE hidden=1") fun observeHidden(): Flow<List<CategoryPrefEntity>>
    @Query("SELECT id FROM category_prefs WHERE hidden=1") fun observeHiddenIds(): Flow<List<String>>
}

/*
 * Stores user-made lists and their ordered items through Room; an item points either at a channel
 * or at a VOD entry, and the two observe queries resolve items by joining on itemId and sorting by
 * position.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ListDao {
    @Query("SELECT * FROM user_lists WHERE kind = :kind ORDER BY createdAt ASC")
    fun observeLists(kind: String): Flow<List<UserListEntity>>

    @Query("SELECT * FROM user_lists WHERE id = :id") suspend fun listById(id: String): UserListEntity?
    @Query("SELECT * FROM user_lists ORDER BY kind, createdAt ASC")
    fun observeAllLists(): Flow<List<UserListEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertList(item: UserListEntity)
    @Query("DELETE FROM user_lists WHERE id = :id") suspend fun deleteList(id: String)

    @Query("SELECT c.* FROM user_list_items li JOIN channels c ON c.id = li.itemId "+
        "WHERE li.listId = :listId ORDER BY li.position ASC")
    fun observeListChannels(listId: String): Flow<List<ChannelEntity>>

    /**
     * VOD items match on a composite key, so a VOD with playlistId p1 and id 42 must be stored
     * with itemId p1|42; a plain id never joins here.
     */
    @Query("SELECT v.* FROM user_list_items li JOIN vod v ON (v.playlistId || '|' || v.id) = li.itemId "+
        "WHERE li.listId = :listId ORDER BY li.position ASC")
    fun observeListVod(listId: String): Flow<List<VodEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM user_list_items WHERE listId = :listId AND itemId = :itemId)")
    suspend fun contains(listId: String, itemId: String): Boolean
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun addItem(item: UserListItemEntity)
    @Query("DELETE FROM user_list_items WHERE listId = :listId AND itemId = :itemId")
    suspend fun removeItem(listId: String, itemId: String)
    /**
     * Empties a list but leaves the list row itself, which deleteList removes separately.
     */
    @Query("DELETE FROM user_list_items WHERE listId = :listId") suspend fun clearItems(listId: String)
}

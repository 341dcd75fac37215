/*
 * Keeps at most one pending list-restore intent, in slot 1; insert overwrites it, and clear
 * removes it only while the stored token still matches.
 */
package tv.q.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MyListRestoreIntentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(intent: MyListRestoreIntentEntity)
    @Query("SELECT * FROM my_list_restore_intent WHERE slot = 1") suspend fun pending(): MyListRestoreIntentEntity?
    @Query("DELETE FROM my_list_restore_intent WHERE slot = 1 AND token = :token") suspend fun clear(token: String)
}

package tv.q.player.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's Room database: catalogue, guide, library, lists and preferences of every playlist. */
@Database(
    entities = [
        PlaylistEntity::class, CategoryEntity::class, ChannelEntity::class, VodEntity::class,
        EpisodeEntity::class, EpgEntity::class, FavouriteEntity::class,
        PersonalFavouriteItemEntity::class, HistoryItemEntity::class, ProgressEntity::class,
        CategoryPrefEntity::class, ZapEntity::class, UserListEntity::class, UserListItemEntity::class,
        SearchHistoryEntity::class, MyListRestoreIntentEntity::class,
    ],
    views = [FavouriteItemEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class QDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun catalogDao(): CatalogDao
    abstract fun epgDao(): EpgDao
    abstract fun libraryDao(): LibraryDao
    abstract fun listDao(): ListDao
    abstract fun prefsDao(): PrefsDao
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun myListRestoreIntentDao(): MyListRestoreIntentDao

    companion object {
        fun create(context: Context): QDatabase =
            Room.databaseBuilder(context.applicationContext, QDatabase::class.java, "q.db").build()
    }
}

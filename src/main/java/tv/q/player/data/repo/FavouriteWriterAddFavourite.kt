/*
 * Adds one favourite entity through the library DAO, with no checks or changes of its own.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.local.LibraryDao

@Suppress("UNUSED")
private object FavouriteWriterAddFavourite {
    suspend operator fun invoke(dao: LibraryDao, entity: FavouriteEntity) {
        dao.addFavourite(entity)
    }
}

/*
 * Removes a favourite by item id with a single DAO call.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.LibraryDao

@Suppress("UNUSED")
private object FavouriteWriterRemoveFavourite {
    suspend operator fun invoke(dao: LibraryDao, itemId: String) {
        dao.removeFavourite(itemId)
    }
}

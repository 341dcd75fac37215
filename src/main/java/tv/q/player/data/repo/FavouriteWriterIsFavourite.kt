/*
 * Answers whether an item id is a favourite by asking the DAO directly.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.LibraryDao

@Suppress("UNUSED")
private object FavouriteWriterIsFavourite {
    suspend operator fun invoke(dao: LibraryDao, itemId: String): Boolean = dao.isFavourite(itemId)
}

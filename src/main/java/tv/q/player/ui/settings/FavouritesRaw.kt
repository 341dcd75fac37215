package tv.q.player.ui.settings

import tv.q.player.account.AccountLink

/**
 * Fetches the raw favourites document of the linked account for [token].
 * A null or blank result means there is nothing to restore yet.
 */
internal suspend fun loadFavouritesRaw(token: String): String? =
    AccountLink.loadFavourites(token)

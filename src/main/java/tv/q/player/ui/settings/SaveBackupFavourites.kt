/*
 * Passes the favourites text and label to AccountLink.saveFavourites.
 */
package tv.q.player.ui.settings

import tv.q.player.account.AccountLink

/** Back up the favourites to the linked account. */
internal suspend fun saveBackupFavourites(token: String, text: String, label: String) {
    AccountLink.saveFavourites(token, text, label)
}

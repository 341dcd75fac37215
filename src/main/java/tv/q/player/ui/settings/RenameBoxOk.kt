/*
 * Passes the token and new name straight to AccountLink.rename.
 */
package tv.q.player.ui.settings

import tv.q.player.account.AccountLink

/** Rename this box on the account. */
internal suspend fun renameBoxOk(token: String, deviceName: String) {
    AccountLink.rename(token, deviceName)
}

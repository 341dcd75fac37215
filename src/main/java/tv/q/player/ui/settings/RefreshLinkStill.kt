/*
 * Asks AccountLink whether a token is still linked and returns its answer unchanged.
 */
package tv.q.player.ui.settings

import tv.q.player.account.AccountLink

internal suspend fun refreshLinkStill(token: String): Boolean? =
    AccountLink.stillLinked(token)

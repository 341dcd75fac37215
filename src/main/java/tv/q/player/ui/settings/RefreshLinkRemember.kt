/*
 * Persists the link re-check answer through PremiumAccess under the given files directory.
 */
package tv.q.player.ui.settings

import tv.q.player.account.PremiumAccess

internal suspend fun refreshLinkRemember(filesDir: java.io.File, still: Boolean) {
    PremiumAccess.remember(filesDir, still)
}

/*
 * Records premium access under filesDir through PremiumAccess.
 */
package tv.q.player.ui.settings

import java.io.File

import tv.q.player.account.PremiumAccess

/** Remember premium access on disk. */
internal suspend fun rememberPremium(filesDir: File) {
    // The flag passed is always true.
    PremiumAccess.remember(filesDir, true)
}

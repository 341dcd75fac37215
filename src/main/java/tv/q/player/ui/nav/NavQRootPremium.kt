/*
 * Hands remembering premium state for a directory to PremiumAccess.remember.
 */
package tv.q.player.ui.nav

import java.io.File
import tv.q.player.account.PremiumAccess

internal suspend fun rememberPremium(dir: File, still: Boolean) =
    PremiumAccess.remember(dir, still)

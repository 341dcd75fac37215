/*
 * Polls a pairing session at its interval until a token arrives or 40 tries run out.
 */
package tv.q.player.ui.settings

import kotlinx.coroutines.delay

import tv.q.player.account.AccountLink

/**
 * Poll a pairing session until a device token comes back, or give up
 * after 40 attempts and return null.
 */
internal suspend fun pollPairingToken(p: AccountLink.Pairing): String? {
    repeat(40) {
        // The first non-null token returns at once, skipping the delay.
        AccountLink.poll(p.deviceCode)?.let { return it }
        // The interval is converted to milliseconds; intervalSec 5 gives 5000 ms, so up to 200 s
        // in all.
        delay(p.intervalSec * 1000L)
    }
    return null
}

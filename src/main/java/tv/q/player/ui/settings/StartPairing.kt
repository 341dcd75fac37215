package tv.q.player.ui.settings

import tv.q.player.account.AccountLink

/** Start a pairing session for this device. */
internal suspend fun startPairing(deviceName: String): AccountLink.Pairing =
    AccountLink.start(deviceName)

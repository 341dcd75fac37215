package tv.q.player.ui.settings

import tv.q.player.update.AppUpdateClient
import tv.q.player.update.AppUpdateOffer

/** Fetch the latest release offer. */
internal suspend fun fetchUpdateRelease(): AppUpdateOffer.Release? = AppUpdateClient.fetch()

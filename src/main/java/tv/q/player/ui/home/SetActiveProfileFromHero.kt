/*
 * Saves the given profile's id as the active profile in SettingsStore, suspending until the call
 * returns.
 */
package tv.q.player.ui.home

import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.WatchProfile

internal suspend fun setActiveProfileFromHero(
    settings: SettingsStore,
    next: WatchProfile,
) {
    val store = settings
    store.setActiveProfile(next.id)
}

/*
 * Passes a preferences edit to VideoAspectPreferences.cycle, along with whether playback is live.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun cycleVideoResizeUpdate(
    preferences: MutablePreferences,
    live: Boolean,
) {
    VideoAspectPreferences.cycle(preferences, live)
}

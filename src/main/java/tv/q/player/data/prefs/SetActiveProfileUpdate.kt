/*
 * Sets the active profile id, overwriting any earlier value in this preferences edit.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setActiveProfileUpdate(
    preferences: MutablePreferences,
    store: SettingsStore,
    id: String,
) {
    preferences[store.activeProfileKey] = id
}

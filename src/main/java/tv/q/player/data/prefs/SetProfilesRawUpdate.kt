/*
 * Stores the raw profiles string exactly as given, replacing the old one, without parsing it.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProfilesRawUpdate(
    preferences: MutablePreferences,
    store: SettingsStore,
    raw: String,
) {
    preferences[store.profilesKey] = raw
}

/*
 * Keeps locked category ids as one preferences string set, and adds or removes a single id per
 * edit.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

object CategoryLocks {
    val key = stringSetPreferencesKey("parental_category_ids")

    fun read(prefs: Preferences): Set<String> = prefs[key].orEmpty()

    fun set(prefs: MutablePreferences, id: String, locked: Boolean) {
        if (id.isBlank()) return
        // Blank ids are ignored, and adding an id already present or removing one that is absent
        // leaves the set unchanged.
        prefs[key] = if (locked) read(prefs) + id else read(prefs) - id
    }
}

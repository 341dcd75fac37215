/*
 * Decides whether the intro should play for the current video revision, and records that in the
 * same preferences edit so later calls return false.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

object FirstLaunchIntro {
    private const val CurrentVideoRevision = 4

    private val shown = booleanPreferencesKey("intro_shown")
    private val videoRevision = intPreferencesKey("intro_video_revision")

    fun claim(preferences: MutablePreferences, onboardingComplete: Boolean): Boolean {
        val seenRevision = preferences[videoRevision] ?: 0
        // A missing revision counts as 0, so a fresh install claims revision 4, while any stored
        // value of 4 or more declines.
        if (seenRevision >= CurrentVideoRevision) return false

        preferences[videoRevision] = CurrentVideoRevision
        preferences[shown] = true
        return true
    }
}

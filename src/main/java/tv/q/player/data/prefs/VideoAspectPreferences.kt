/*
 * Keeps one stored resize mode for live and one for VOD in DataStore preferences; cycle writes the
 * successor of what read returns.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import tv.q.player.ui.player.PlayerAspect

/** Сохранённый в DataStore масштаб видео отдельно для live и VOD. */
object VideoAspectPreferences {
    private val liveKey = intPreferencesKey("video_resize_live")
    private val vodKey = intPreferencesKey("video_resize_vod")

    fun read(prefs: Preferences, live: Boolean): Int {
        val key = if (live) liveKey else vodKey
        // A missing key, or any stored value other than 0, 3 or 4, falls back to
        // PlayerAspect.defaultResize for that mode.
        val value = prefs[key] ?: return PlayerAspect.defaultResize(live)
        return when (value) {
            0,
            4,
            3 -> value
            else -> PlayerAspect.defaultResize(live)
        }
    }

    fun cycle(prefs: MutablePreferences, live: Boolean) {
        val key = if (live) liveKey else vodKey
        // Going through read means an invalid stored value is advanced from the default rather
        // than from the invalid value.
        prefs[key] = PlayerAspect.nextResize(read(prefs, live))
    }
}

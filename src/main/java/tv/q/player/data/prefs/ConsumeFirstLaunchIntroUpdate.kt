/*
 * Sets show to what FirstLaunchIntro.claim decides, given the preferences and whether onboarding
 * is recorded.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun consumeFirstLaunchIntroUpdate(
    preferences: MutablePreferences,
    show: Ref.BooleanRef,
    store: SettingsStore,
) {
    // A missing onboard value counts as false.
    show.element = FirstLaunchIntro.claim(
        preferences,
        preferences[store.onboard] == true,
    )
}

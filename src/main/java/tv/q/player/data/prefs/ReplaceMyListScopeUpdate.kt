/*
 * Replaces one profile's library entry and favourites for one playlist. It writes nothing if the
 * profile no longer exists, or, when required, if the profile is not the active one. It sets saved
 * to true only after writing.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import tv.q.player.data.library.LibraryCodec
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.profile.ProfileDesk

internal fun replaceMyListScopeUpdate(
    preferences: MutablePreferences,
    requireActiveProfile: Boolean,
    store: SettingsStore,
    scope: LibraryScope,
    favourites: List<String>,
    saved: Ref.BooleanRef,
) {
    // A missing active profile counts as id "1".
    if (requireActiveProfile && (preferences[store.activeProfileKey] ?: "1") != scope.profileId) {
        return
    }
    val profiles = ProfileDesk.parse(preferences[store.profilesKey] ?: "")
    // Only a profile that still exists gets its list replaced.
    if (profiles.none { profile -> profile.id == scope.profileId }) {
        return
    }
    // LibraryPolicy.update gets the decoded library, the playlist and profile ids, and a function
    // that returns scope, and the result is encoded back.
    preferences[store.personalLibraryKey] = LibraryCodec.encode(
        LibraryPolicy.update(
            LibraryCodec.decode(preferences[store.personalLibraryKey] ?: ""),
            scope.playlistId,
            scope.profileId,
        ) { scope },
    )
    // Items starting with the playlist id and a dash are all removed before the new ones are
    // added, so the list is replaced rather than merged.
    var raw = preferences[store.profileFavsKey] ?: ""
    ProfileDesk.items(raw, scope.profileId)
        .filter { item -> item.startsWith("${scope.playlistId}-") }
        .forEach { item -> raw = ProfileDesk.removeItem(raw, scope.profileId, item) }
    favourites.forEach { item -> raw = ProfileDesk.putItem(raw, scope.profileId, item) }
    preferences[store.profileFavsKey] = raw
    saved.element = true
}

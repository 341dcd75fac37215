/*
 * Used as an edit block over MutablePreferences, it decodes the personal library, applies
 * transform and stores the re-encoded result, but only while ProfileWriteGuard accepts the stored
 * active profile.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import tv.q.player.data.library.LibraryCodec
import tv.q.player.data.library.LibraryState
import tv.q.player.data.library.ProfileWriteGuard

/** Rewrites the personal library only while the active profile still matches the expected one. */
internal class PersonalLibraryUpdate(
    private val expectedProfileId: String,
    private val store: SettingsStore,
    private val transform: (LibraryState) -> LibraryState,
    private val applied: Ref.BooleanRef,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // An absent active profile key is checked as "1"; on mismatch nothing is written.
        if (!ProfileWriteGuard.matches(expectedProfileId, prefs[store.activeProfileKey] ?: "1")) return
        prefs[store.personalLibraryKey] = LibraryCodec.encode(transform(LibraryCodec.decode(prefs[store.personalLibraryKey] ?: "")))
        // Set only after the write, so applied is left untouched when the guard returns early.
        applied.element = true
    }
}

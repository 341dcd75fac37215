/*
 * Saves the last live position: the playlist, category and channel, plus a per-category channel
 * map held as a string by LiveMemory.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import tv.q.player.ui.nav.LiveMemory

internal fun rememberLivePositionUpdate(
    preferences: MutablePreferences,
    playlistId: String,
    store: SettingsStore,
    categoryId: String,
    channelId: String,
) {
    // A blank playlist or category id leaves the stored value as it was.
    if (playlistId.isNotBlank()) {
        preferences[store.lastPlaylist] = playlistId
    }
    if (categoryId.isNotBlank()) {
        preferences[store.lastCat] = categoryId
    }
    // The channel is always written, even when blank.
    preferences[store.lastCh] = channelId
    // A missing map starts from an empty string.
    preferences[store.lastCatMap] = LiveMemory.putCatChannel(
        preferences[store.lastCatMap] ?: "",
        categoryId,
        channelId,
    )
}

/*
 * Builds a LibraryScope through LibraryPolicy, and uses an empty playlist id when no playlist is
 * given.
 */
package tv.q.player.data.repo

import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.LibraryState
import tv.q.player.data.model.Playlist

internal fun resolveLibraryScope(playlist: Playlist?, contentType: String, state: LibraryState): LibraryScope =
    LibraryPolicy.scope(state, playlist?.id.orEmpty(), contentType)

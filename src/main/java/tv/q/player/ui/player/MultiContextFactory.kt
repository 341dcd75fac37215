/*
 * Builds a MultiContext from the playlist, category keys and global-category flag; a null playlist
 * gives a null id.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Playlist

internal class MultiContextFactory {
    operator fun invoke(playlist: Playlist?, categories: Set<String>, showGlobals: Boolean): MultiContext =
        MultiContext(
            playlistId = playlist?.id,
            hidden = categories,
            pinOn = showGlobals,
        )
}

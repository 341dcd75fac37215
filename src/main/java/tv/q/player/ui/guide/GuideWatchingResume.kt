/*
 * Resolves a remembered guide channel for resume only when it still matches its owner. The channel
 * is fetched by the owner's id, and its id, playlist and stream URL must equal the owner's. It
 * must also be visible, and its playlist must be the active one. Any mismatch returns null.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel

object GuideWatchingResume {
    suspend fun resolve(
        owner: GuideWatchingResumeOwner,
        current: () -> GuideWatchingResumeOwner?,
        channel: suspend (String) -> Channel?,
        visible: suspend (Channel) -> Boolean,
        activePlaylist: suspend () -> String,
        library: suspend () -> LibraryScope?,
    ): Channel? {
        val remembered = channel(owner.id) ?: return null
        if (
            remembered.id != owner.id ||
            remembered.playlistId != owner.library.playlistId ||
            remembered.streamUrl != owner.url ||
            !visible(remembered) ||
            activePlaylist() != owner.library.playlistId
        ) return null
        val scope = library()
        // Bail out if the caller was cancelled while the library was loading.
        coroutineContext.ensureActive()
        // This is checked after the suspending library load because the owner may have been
        // replaced meanwhile, and data-class equality compares every field, generation included.
        if (scope != owner.library || current() != owner) return null
        return remembered
    }

    fun returnsToPersonalCaller(
        live: Boolean,
        source: String,
        callerRoute: String?,
    ): Boolean =
        live && source == "guide" && callerRoute == "personalGuide"
}

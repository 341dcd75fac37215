/*
 * Decides the boot route. It reads whether a user playlist exists and, only then, tries to resolve
 * the last played channel for quick start. It returns the start destination paired with boot
 * playback args, or null args.
 */
package tv.q.player.ui.nav

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.PlaylistScope
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.browse.toPlay

// Picks the start destination and, when the saved channel is still playable, the boot playback args.
internal suspend fun qRootLaunch(repo: QRepository, settings: SettingsStore): Pair<String, PlayArgs?> {
    val hasPlaylist = repo.hasUserPlaylist.first()
    // A failed lookup logs a warning and falls back to no args; cancellation is rethrown so
    // coroutine cancellation still propagates.
    val resolved = try {
        val saved = if (hasPlaylist) settings.lastPlayedChannel() else ""
        if (GuideResume.shouldQuickStart(hasPlaylist, saved)) {
            repo.channelById(saved)?.takeIf { repo.isChannelVisible(it) }
        } else {
            null
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("QStart", "Saved channel unavailable; opening Home")
        null
    }
    val activeId = if (hasPlaylist) repo.activePlaylist.first()?.id else null
    // Args need a non-blank stream URL and a channel matching the active playlist by
    // PlaylistScope.matches; activeId stays null without a playlist.
    return qStartDest(hasPlaylist) to resolved?.takeIf { it.streamUrl.isNotBlank() && PlaylistScope.matches(activeId, it.playlistId) }?.toPlay("boot")
}

/*
 * Suspend callback, run in a coroutine scope, that reads the current PlayerUi and asks
 * SettingsStore to advance the resize mode for that playback kind.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import tv.q.player.data.prefs.SettingsStore

// Cycles the stored video resize mode for the current kind of playback (live or not).
@Suppress("FunctionName")
internal class PlayerScreenCycleVideoResize(
    private val settings: SettingsStore,
    private val uiDelegate: State<PlayerUi>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused. live is read from the State at call time, so the mode
        // cycled matches what is playing when the callback runs.
        settings.cycleVideoResize(playerUi(uiDelegate).live)
    }
}

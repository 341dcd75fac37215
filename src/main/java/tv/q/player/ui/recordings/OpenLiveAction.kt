/*
 * Wraps the call to openLive for the watched channel as a no-argument callback.
 */
package tv.q.player.ui.recordings

import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.PlayArgs

private class OpenLiveAction(
    private val watching: Channel,
    private val onPlay: (PlayArgs) -> Unit,
) : () -> Unit {
    override fun invoke() { openLive(watching, onPlay) }
}

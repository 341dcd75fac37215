/*
 * A no-argument action that asks the onHub callback to open Hub.Series.
 */
package tv.q.player.ui.home

import tv.q.player.ui.components.Hub

internal class OpenSeriesHub(
    private val onHub: (Hub) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHub(Hub.Series)
    }
}

/*
 * A no-argument action that asks the onHub callback to open Hub.Movies.
 */
package tv.q.player.ui.home

import tv.q.player.ui.components.Hub

internal class OpenMoviesHub(
    private val onHub: (Hub) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHub(Hub.Movies)
    }
}

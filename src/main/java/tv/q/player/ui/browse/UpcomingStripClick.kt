/*
 * Binds one programme to a click callback, so each strip item gets its own handler that takes no
 * arguments.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Programme

/** Click handler for an upcoming programme: passes the programme to [onClick]. */
internal class UpcomingStripClick(
    private val onClick: (Programme) -> Unit,
    private val p: Programme,
) : () -> Unit {
    override fun invoke() {
        onClick(p)
    }
}

/*
 * Binds one channel and programme to the programme-click callback, giving a cell a no-argument
 * handler that passes that pair.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

private class EpgCellProgrammeClick(
    private val onClickProgramme: (Channel, Programme) -> Unit,
    private val ch: Channel,
    private val p: Programme,
) : () -> Unit {
    override fun invoke() {
        onClickProgramme(ch, p)
    }
}

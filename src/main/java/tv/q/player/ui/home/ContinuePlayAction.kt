/*
 * Converts a continue-watching item into PlayArgs and hands them to the play callback.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.ContinueItem
import tv.q.player.ui.nav.PlayArgs

internal class ContinuePlayAction(
    private val onPlay: (PlayArgs) -> Unit,
) : (ContinueItem) -> Unit {
    override fun invoke(item: ContinueItem) {
        // The sixth argument is always false, the kind is passed by its enum name, and a missing
        // seriesId becomes an empty string rather than null.
        onPlay(
            PlayArgs(
                item.kind.name,
                item.itemId,
                item.streamUrl,
                item.title,
                item.artwork,
                false,
                seriesId = item.seriesId.orEmpty(),
            ),
        )
    }
}

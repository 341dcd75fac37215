/*
 * Wraps the arguments of searchRailContent in an object usable as a LazyListScope block, so a
 * search rail's rows can be emitted later from the captured state.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem
import tv.q.player.ui.theme.QTokens

class SearchRailContentLambda(
    private val rail: SearchRail,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onHistory: (String) -> Unit,
    private val tokens: QTokens,
    private val onMovie: (VodItem) -> Unit,
    private val onSeriesItem: (VodItem) -> Unit,
    private val extras: Map<String, Any?>,
    private val onChannel: (Channel) -> Unit,
    private val onProgramme: (Programme) -> Unit,
) : Function1<LazyListScope, Unit> {
    override operator fun invoke(scope: LazyListScope) {
        // Forwards the captured values in declared order with the receiving scope last, so a
        // change to searchRailContent's parameters must be mirrored here.
        searchRailContent(
            rail,
            rowActive,
            itemIndex,
            onSelectItem,
            onHistory,
            tokens,
            onMovie,
            onSeriesItem,
            extras,
            onChannel,
            onProgramme,
            scope,
        )
    }
}

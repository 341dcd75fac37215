/*
 * Because an instance is a (LazyListScope) -> Unit, it can serve directly as lazy list content;
 * the scope arrives only at call time, while rows, selection, tokens and section maps are captured
 * earlier.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import tv.q.player.data.model.VodItem
import tv.q.player.ui.theme.QTokens

/** Fills a lazy list of the VOD screen. */
class VodLazyListContent(
    private val rows: List<List<VodItem>>,
    private val selected: MutableState<VodItem?>,
    private val tokens: QTokens,
    private val sections: Map<String, String>,
    private val sectionItems: Map<String, List<VodItem>>,
) : (LazyListScope) -> Unit {

    /**
     * The receiving scope is passed on as an ordinary argument named listScope.
     */
    override fun invoke(listScope: LazyListScope): Unit = vodScreenLambda26(
        rows = rows,
        selected = selected,
        tokens = tokens,
        sections = sections,
        sectionItems = sectionItems,
        listScope = listScope,
    )
}

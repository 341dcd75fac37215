/*
 * Composable function object that draws the live screen's category list and supplies its two
 * handlers. Choosing a category moves navigation to the Categories pane at that row and applies
 * the filter on the view model. The arrange action fills the shared menu states with three sort
 * options. Each handler is remembered in its own replace group: the filter handler is rebuilt when
 * catRows, navState or vm change, and the arrange handler is built once.
 */
package tv.q.player.ui.live

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.CategoryList
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

internal class LiveTvCategoryPane(
    private val catRows: List<CatRow>,
    private val navState: MutableState<NavState>,
    private val vm: LiveViewModel,
    private val onHome: () -> Unit,
    private val filter: State<String>,
    private val menuTitle: MutableState<String>,
    private val menuMode: MutableState<String?>,
    private val menuIndex: MutableState<Int>,
    private val menu: MutableState<List<TvMenuItem>?>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Skip only when nothing changed and the composer allows skipping
        if ((flags and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1858871890, flags, -1, "tv.q.player.ui.live.LiveTvScreen.<anonymous>.<anonymous> (LiveTvScreen.kt:488)")
            }
            // filter and navState are read during composition, so a change to either recomposes
            // this pane.
            val activeId = this.filter.value
            val ns = this.navState.value
            val modifier = Modifier.fillMaxSize()
            composer.startReplaceGroup(-339096216)
            var changed = composer.changedInstance(this.catRows) or composer.changed(this.navState) or composer.changedInstance(this.vm)
            var next1 = composer.rememberedValue()
            if (changed || next1 === Composer.Empty) {
                val onFilter: (String) -> Unit = ME@ { id ->
                    val idx = this@LiveTvCategoryPane.catRows.indexOfFirst { it.id == id }
                    // An id with no matching row gives -1, which is coerced to 0, so an unknown
                    // category selects the first row; for example, an absent id gives i = 0.
                    val i = idx.coerceAtLeast(0)
                    val current = this@LiveTvCategoryPane.navState.value
                    // Switch to the categories pane on the chosen row, keeping the other positions
                    this@LiveTvCategoryPane.navState.value = current.copy(NavPane.Categories, current.component2(), i, current.component4(), 0)
                    // setFilter receives the chosen id even when it matched no row and the row
                    // index fell back to 0.
                    this@LiveTvCategoryPane.vm.setFilter(id)
                }
                composer.updateRememberedValue(onFilter)
                next1 = onFilter
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-339084203)
            var next = composer.rememberedValue()
            // No inputs are compared here, so this handler is created only on first composition
            // and reused afterwards.
            if (next === Composer.Empty) {
                val onArrange: () -> Unit = AR@ {
                    this@LiveTvCategoryPane.menuTitle.value = "Arrange"
                    this@LiveTvCategoryPane.menuMode.value = "arrange"
                    // Each time the menu opens, selection starts at the first option, A–Z.
                    this@LiveTvCategoryPane.menuIndex.value = 0
                    this@LiveTvCategoryPane.menu.value = listOf(TvMenuItem("az", "A–Z"), TvMenuItem("playlist", "Playlist order"), TvMenuItem("used", "Most used"))
                }
                composer.updateRememberedValue(onArrange)
                next = onArrange
            }
            composer.endReplaceGroup()
            // Both handlers are cast back from untyped slot values; onHome is passed through with
            // the label Home, and the list fills the available size.
            CategoryList(this.catRows, activeId, ns, next1 as ((String) -> Unit), this.onHome, "Home", modifier, next as (() -> Unit), composer, 14352384, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

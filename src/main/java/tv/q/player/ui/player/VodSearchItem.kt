/*
 * Renders the movie search result at a given index as a poster card showing name, year and poster.
 * The click action is a VodSearchClick kept with remember, keyed on vm, onPlayVod and the item. It
 * reads the shared query only when clicked, so recreating it is unnecessary as the text changes.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import tv.q.player.data.model.VodItem
import tv.q.player.ui.components.PosterCard
import tv.q.player.ui.nav.PlayArgs

internal class VodSearchItem(
    private val items: List<VodItem>,
    private val vm: PlayerViewModel,
    private val onPlayVod: (PlayArgs) -> Unit,
    private val qDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        PosterCard(v.name, v.year, v.poster, onClick = remember(vm, onPlayVod, v) {
            VodSearchClick(vm, onPlayVod, v, qDelegate)
        })
    }
}

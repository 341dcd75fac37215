/*
 * Lays out the browse screens as a fixed-height top band and a bottom band that fills the
 * remaining height, all on the theme's background colour. The top band holds a fixed-width mini
 * preview zone and a flexible column; the bottom band holds the category rail and a flexible body.
 * Each slot lambda is called exactly once inside its zone. Whether `above` is shown depends on
 * `BrowseTop.findAboveMini()` at each recomposition.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.q.player.ui.theme.LocalQ

/**
 * The 320dp width includes the Box padding of 12dp start and 8dp end, so the mini content gets
 * 300dp.
 */
private val MiniPreviewWidth = 320.dp
/**
 * Default only; callers override it through `railWidth`.
 */
private val CategoryRailWidth = 208.dp

/**
 * Shared layout of the browse screens: a top row with the mini preview beside
 * the info panel, then a row with the category rail beside the body.
 *
 * The screens supply the content; this only positions it. The mini preview is
 * centered in its zone, every other zone aligns its content to top-start.
 */
@Composable
fun GuideScaffold(
    mini: @Composable () -> Unit,
    info: @Composable () -> Unit,
    categories: @Composable () -> Unit,
    body: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    railWidth: Dp = CategoryRailWidth,
    /**
     * Optional content placed above the info panel. Not shown when
     * [BrowseTop.findAboveMini] returns true.
     */
    above: (@Composable () -> Unit)? = null,
) {
    val q = LocalQ.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(q.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: mini preview on the left, optional extra zone and info panel on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BrowseTop.miniRowHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(MiniPreviewWidth).fillMaxHeight().padding(start = 12.dp, top = 4.dp, end = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                mini()
            }
            // weight(1f) gives this column whatever width remains after the 320dp preview zone.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 4.dp, end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!BrowseTop.findAboveMini() && above != null) above()
                // Because of weight(1f), the info panel gets only the height left after `above` is
                // measured, so a taller `above` shrinks the info area.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    info()
                }
            }
        }

        // weight(1f) gives this row all the height below the fixed `BrowseTop.miniRowHeight` top
        // band.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.width(railWidth).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                categories()
            }
            // The body takes the width remaining after `railWidth`, so widening the rail narrows
            // the body.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                body()
            }
        }
    }
}

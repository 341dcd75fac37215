/*
 * Draws one rail tile in a box and adds a translucent themed border when its id matches movingId.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.q.player.ui.theme.LocalQ

@Composable
internal fun LazyItemScope.MyListRailItem(
    movingId: String?,
    ids: List<String>,
    tile: @Composable (Int) -> Unit,
    offset: Int,
    index: Int,
) {
    Box(
        // The tile being moved gets an outline.
        modifier = if (movingId == ids[index]) {
            Modifier.border(1.dp, LocalQ.current.ice.copy(alpha = 0.65f), RoundedCornerShape(LocalQ.current.cardRadius))
        } else {
            Modifier
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The tile gets the shifted position, so index 2 with offset 3 draws tile 5, while ids
        // uses the unshifted index.
        tile(index + offset)
    }
}

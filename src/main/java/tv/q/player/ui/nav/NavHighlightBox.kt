/*
 * The touch and highlight half of the D-pad layer. Focus on a browse screen lives in its NavState,
 * not in Compose focus, so these parts never take focus: navClickable answers taps and long
 * presses, and NavHighlightBox draws a cell as selected or highlighted (by the NavState) and
 * clicks through navClickable.
 */
package tv.q.player.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.q.player.ui.theme.LocalQ

/** Tap runs [onClick], a long press [onLongClick]; takes no focus. Does nothing unless [enabled]. */
fun Modifier.navClickable(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
): Modifier = if (!enabled) this else tapGestures(onClick, onLongClick)

private fun Modifier.tapGestures(onClick: () -> Unit, onLongClick: (() -> Unit)?): Modifier =
    composed {
        val click = rememberUpdatedState(onClick)
        val long = rememberUpdatedState(onLongClick)
        pointerInput(onLongClick != null) {
            detectTapGestures(
                onLongPress = if (long.value != null) { _ -> long.value?.invoke() } else null,
                onTap = { click.value() },
            )
        }
    }

/**
 * A cell that shows the D-pad highlight: [focused] fills it with the theme's ice tint and rings it,
 * [selected] alone gives a fainter tint. [content] is told whether the cell is focused.
 */
@Composable
fun NavHighlightBox(
    selected: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 10.dp,
    onLongClick: (() -> Unit)? = null,
    content: @Composable (Boolean) -> Unit,
) {
    val q = LocalQ.current
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier
            .clip(shape)
            .background(
                when {
                    focused -> q.ice.copy(alpha = 0.16f)
                    selected -> q.ice.copy(alpha = 0.08f)
                    else -> Color.Transparent
                },
            )
            .then(if (focused) Modifier.border(q.outlineWidth, q.ice, shape) else Modifier)
            .navClickable(onClick, onLongClick),
    ) {
        content(focused)
    }
}

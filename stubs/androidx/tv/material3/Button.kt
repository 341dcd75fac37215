/*
 * Stand-in for androidx.tv.material3, which no registry here serves: Button and ButtonDefaults, with
 * the parameters the app passes. A button is a pill-shaped Surface (which hands focus and click on
 * to Compose foundation) laying its content out in a padded row; focused, it takes the theme's
 * onSurface colour and grows a little.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ButtonDefaults {
    /** Resting colours as given; focused, the theme's onSurface behind inverseOnSurface. */
    @Composable
    @ReadOnlyComposable
    fun colors(containerColor: Color, contentColor: Color): ButtonColors {
        val scheme = androidx.compose.material3.MaterialTheme.colorScheme
        return ButtonColors(containerColor, contentColor, scheme.onSurface, scheme.inverseOnSurface)
    }
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    val pill = RoundedCornerShape(50)
    Surface(
        onClick,
        modifier,
        shape = ClickableSurfaceDefaults.shape(pill),
        colors = ClickableSurfaceDefaults.colors(colors.containerColor, colors.contentColor, colors.focusedContainerColor, colors.focusedContentColor),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
        border = null,
        glow = ClickableSurfaceDefaults.glow(Glow(Color.Transparent, 0.dp)),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

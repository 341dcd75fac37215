/*
 * Stand-in for androidx.tv.material3, which no registry here serves: the clickable Surface and
 * ClickableSurfaceDefaults, Border and Glow, with the parameters the app passes. Focus and click
 * are handed on to Compose foundation's clickable (D-pad centre and Enter click a focused
 * surface); the surface swaps shape, colours, border and glow and scales up while it has focus.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A border: its stroke and the shape it follows. */
class Border(val border: BorderStroke, val shape: Shape)

/** A glow drawn around a surface: its colour and how far it reaches. */
class Glow(val elevationColor: Color, val elevation: Dp)

class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape)

class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

class ClickableSurfaceScale(val scale: Float, val focusedScale: Float)

class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border)

class ClickableSurfaceGlow(val glow: Glow, val focusedGlow: Glow)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape): ClickableSurfaceShape = ClickableSurfaceShape(shape, shape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ): ClickableSurfaceColors = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(focusedScale: Float): ClickableSurfaceScale = ClickableSurfaceScale(1f, focusedScale)

    fun border(border: Border, focusedBorder: Border): ClickableSurfaceBorder = ClickableSurfaceBorder(border, focusedBorder)

    /** No glow at rest; [focusedGlow] while focused. */
    fun glow(focusedGlow: Glow): ClickableSurfaceGlow = ClickableSurfaceGlow(Glow(Color.Transparent, 0.dp), focusedGlow)
}

/** A surface that takes focus and clicks; its look follows whether it is focused. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape,
    colors: ClickableSurfaceColors,
    scale: ClickableSurfaceScale,
    border: ClickableSurfaceBorder?,
    glow: ClickableSurfaceGlow,
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val s = if (focused) shape.focusedShape else shape.shape
    val b = if (focused) border?.focusedBorder else border?.border
    val g = if (focused) glow.focusedGlow else glow.glow
    val k = if (focused) scale.focusedScale else scale.scale
    Box(
        modifier
            .graphicsLayer { scaleX = k; scaleY = k }
            .then(
                if (g.elevation > 0.dp && g.elevationColor.alpha > 0f) {
                    Modifier.shadow(g.elevation, s, clip = false, ambientColor = g.elevationColor, spotColor = g.elevationColor)
                } else Modifier,
            )
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, s)
            .then(if (b != null) Modifier.border(b.border, b.shape) else Modifier)
            .clip(s)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}

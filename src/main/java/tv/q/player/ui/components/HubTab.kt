/*
 * Draws one hub tab as a label above a small indicator bar, styled by one of four states derived
 * from the selected and highlighted flags. The label sits in a box whose height is measured once
 * and reused, so switching between medium and semibold weight does not change the tab's height. A
 * plain tab uses the standard clickable modifier; otherwise navClickable handles clicks.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import androidx.tv.material3.Text
import tv.q.player.ui.nav.navClickable
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
fun HubTab(
    hub: Hub,
    selected: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    plain: Boolean = false,
) {
    val q = LocalQ.current
    // Both flags come from the state: selected and highlighted gives FocusedCurrent, so focused
    // and current are both true.
    val state = HubTabState.of(selected, highlighted)
    val focused = state == HubTabState.FocusedOther || state == HubTabState.FocusedCurrent
    val current = state == HubTabState.Current || state == HubTabState.FocusedCurrent
    // A cache of two fits the two weight measurements made below.
    val measurer = rememberTextMeasurer(cacheSize = 2)
    val baseLabelStyle = LocalTextStyle.current
    // Label box height derived from both the medium and semibold label weights.
    val stableLabelHeight = remember(measurer, baseLabelStyle) {
        HubTabGeometry.labelHeight(
            measureLabelHeight(baseLabelStyle, measurer, FontWeight.Medium),
            measureLabelHeight(baseLabelStyle, measurer, FontWeight.SemiBold),
        )
    }
    // This brings the theme's ice and text colors into scope.
    with(q) {
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (focused) ice.copy(alpha = 0.13f) else Color.Transparent)
                .then(if (plain) Modifier.clickable(onClick = onClick) else Modifier.navClickable(onClick))
                .padding(horizontal = 3.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The measured pixel height is converted to dp with the current density, and the label
            // is centered vertically in that fixed box.
            Box(modifier = Modifier.height(with(LocalDensity.current) { stableLabelHeight.toDp() }), contentAlignment = Alignment.Center) {
                // Recordings is drawn at 12sp and every other hub at 13sp; the weight is semibold
                // whenever the tab is current or focused.
                Text(
                    HubLabels.text(hub),
                    color = when {
                        // A current tab that is not focused shows in ice, any focused tab in full
                        // text color, and a resting tab in text at 82% alpha.
                        current && !focused -> ice
                        focused -> text
                        else -> text.copy(alpha = 0.82f)
                    },
                    fontSize = if (hub == Hub.Recordings) 12.sp else 13.sp,
                    fontWeight = if (current || focused) FontWeight.SemiBold else FontWeight.Medium,
                    fontFamily = outfit,
                    softWrap = false,
                    maxLines = 1,
                    )
            }
            Spacer(Modifier.height(5.dp))
            // This fixed 3dp slot keeps the column height constant while the bar inside changes
            // size, with the bar anchored at the bottom.
            Box(Modifier.height(3.dp), contentAlignment = Alignment.BottomCenter) {
                // The bar is 46dp wide when focused and 26dp otherwise. Its color is ice when
                // focused, ice at 76% when only current, and transparent when resting.
                Box(
                    modifier = Modifier
                        .width(if (focused) 46.dp else 26.dp)
                        .height(HubTabGeometry.indicatorHeight(focused).dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            when {
                                focused -> ice
                                current -> ice.copy(alpha = 0.76f)
                                else -> Color.Transparent
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Measures "Recordings" on one line at 13sp in the given weight, merged over the base style, and
 * returns the height in pixels.
 */
private fun measureLabelHeight(style: TextStyle, measurer: TextMeasurer, weight: FontWeight): Int =
    measurer.measure(
        text = AnnotatedString("Recordings"),
        style = style.merge(TextStyle(fontSize = 13.sp, fontWeight = weight, fontFamily = outfit)),
        softWrap = false,
        maxLines = 1,
    ).size.height

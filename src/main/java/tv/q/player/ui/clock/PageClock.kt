/*
 * Shows a date-and-time label that keeps itself current: produceState seeds it with the present
 * label, then a loop rewrites it and sleeps for the wait that QClock.nextTickMs returns.
 */
package tv.q.player.ui.clock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * Small page-corner date and clock.
 */
@Composable
fun PageClock(
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    val tokens = LocalQ.current
    // The loop runs in a coroutine tied to composition, so it is cancelled when the clock leaves
    // the screen and no timer outlives it.
    val label by produceState(initialValue = QClock.pageLabel()) {
        while (true) {
            value = QClock.pageLabel()
            delay(QClock.nextTickMs())
        }
    }
    Text(
        text = label,
        modifier = modifier,
        color = color ?: tokens.warm,
        fontSize = 14.sp,
        fontFamily = outfit,
        letterSpacing = 1.sp,
    )
}

/*
 * Draws a text field's decoration in a full-width box aligned to the start: a faded hint appears
 * only while the value is empty, and the inner field is always drawn.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Decoration box for QField: shows the hint while the value is empty, then the inner text field. */
internal class QFieldPlaceholderBox(
    private val value: String,
    private val tokens: QTokens,
    private val hint: String,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The value is fixed when the object is built, so the hint only shows or hides when a
            // new instance is passed with the updated value.
            if (value.isEmpty()) {
                Text(
                    text = hint,
                    color = tokens.muted.copy(alpha = 0.5f),
                    fontSize = 16.sp,
                    fontFamily = outfit,
                )
            }
            // Drawn after the hint, so the field sits on top of it in the Box.
            inner()
        }
    }
}

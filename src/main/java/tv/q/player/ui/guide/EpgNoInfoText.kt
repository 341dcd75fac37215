/*
 * Fills a guide cell that has no programme: once loaded is true it shows "No information", and
 * before that it draws an empty string, so the cell keeps its padding and style but stays blank
 * while loading.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

@Composable
private fun BoxScope.EpgNoInfoText(
    loaded: Boolean,
    tokens: QTokens,
) {
    Text(
        text = if (loaded) "No information" else "",
        modifier = Modifier.padding(horizontal = 8.dp),
        color = tokens.muted,
        fontSize = 11.sp,
        fontFamily = outfit,
        maxLines = 1,
    )
}

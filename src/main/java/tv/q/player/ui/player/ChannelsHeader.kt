/*
 * Draws the fixed "Channels" label in the theme's muted colour and outfit font, with 8dp above and
 * below. It takes a LazyItemScope so it fits the signature of a lazy-list item slot.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Section head above the channel results of the search overlay. */
internal class ChannelsHeader(private val tokens: QTokens) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The muted token sets headers apart from result cards.
        Text(
            "Channels",
            color = tokens.muted,
            fontFamily = outfit,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }
}

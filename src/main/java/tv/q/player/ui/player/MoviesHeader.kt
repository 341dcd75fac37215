/*
 * Draws the fixed "Movies" label with the same muted colour, outfit font and 8dp vertical padding
 * as the channels head. It takes a LazyItemScope to fit a lazy-list item slot.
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

/** The Movies band's head: the same section head [ChannelsHeader] gives channels. */
internal class MoviesHeader(private val tokens: QTokens) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This matches ChannelsHeader except for the text.
        Text(
            "Movies",
            color = tokens.muted,
            fontFamily = outfit,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }
}

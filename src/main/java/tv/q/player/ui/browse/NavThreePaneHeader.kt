/*
 * Turns the browse header into a plain composable slot, passing the home label, the home action
 * and the find content to BrowseHeader unchanged.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composable

/** Header slot of the three-pane layout: the browse header with the home label and find field. */
internal class NavThreePaneHeader(
    private val homeLabel: String,
    private val onHome: () -> Unit,
    private val find: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BrowseHeader(homeLabel, onHome, find)
    }
}

/*
 * Opens the playlist editor with an optional "id" argument. Both leaving and finishing return to
 * the previous entry.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.ui.settings.AddPlaylistScreen

internal class AddPlaylistEntry(
    private val nav: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument, a missing "id" and a blank "id" all reach AddPlaylistScreen as null.
        val existingId = entry.arguments?.getString("id")?.takeIf { it.isNotBlank() }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Completing the screen navigates exactly like cancelling it, by popping one entry.
        val onDone: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AddPlaylistScreen(existingId, onBack, onDone)
    }
}

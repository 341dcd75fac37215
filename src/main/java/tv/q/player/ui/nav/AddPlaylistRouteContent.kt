/*
 * Shows the add-playlist screen and leaves it through the captured controller.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.ui.settings.AddPlaylistScreen

/** Content of the add-playlist route. */
internal class AddPlaylistRouteContent(
    // Captured for the lambdas below.
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The first argument is null, and both callbacks pop the back stack, so either callback
        // closes this route in the same way.
        AddPlaylistScreen(
            null,
            { nav.popBackStack() },
            { nav.popBackStack() },
        )
    }
}

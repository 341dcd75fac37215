/*
 * Shows ManagePlaylistScreen for the playlist id taken from the navigation arguments, and pops
 * back to the previous entry when the screen asks to leave.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.ui.settings.ManagePlaylistScreen

internal class ManagePlaylistRoute(
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // With no arguments bundle or no "id" key, this gives an empty string rather than null.
        val sourceId = backStackEntry.arguments?.getString("id").orEmpty()
        ManagePlaylistScreen(
            sourceId,
            { nav.popBackStack() },
        )
    }
}

/*
 * Shows the catalogue detail, with premium off, for the id carried in the back-stack entry, after
 * checking catalogueAllowed on the activity; playback and back are routed through the shared
 * navigation helpers.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.MainActivity
import tv.q.player.ui.vod.DetailScreen

/** Content of the catalogue detail route. */
internal class DetailRouteContent(
    private val nav: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The gate runs before the id is read, so DetailScreen is never reached while it fails,
        // even with a valid id; keying LaunchedEffect on Unit keeps showPremium from rerunning on
        // recomposition.
        if (!catalogueAllowed(activity)) {
            // Free: no catalogue detail; show the paywall once.
            LaunchedEffect(Unit) { showPremium(nav) }
            return
        }
        val id = entry.arguments?.getString("id")
        // A missing id argument composes nothing instead of failing.
        if (id == null) {
            return
        }
        DetailScreen(
            rawId = id,
            premium = false,
            openPlayback = { openPlayback(nav, activity, it) },
            onBack = { nav.popBackStack() },
        )
    }
}

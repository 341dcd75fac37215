/*
 * Shows the catalogue detail with premium set to true for the id in the back-stack entry, behind
 * the same catalogueAllowed gate as the plain detail route, and routes playback and back through
 * the shared helpers.
 */
package tv.q.player.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.MainActivity
import tv.q.player.ui.vod.DetailScreen

/** Content of the premium catalogue detail route. */
internal class DetailPremiumRouteContent(
    private val nav: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Checked before reading the id, so a failing gate never composes DetailScreen; the
        // Unit-keyed effect runs showPremium once, not on every recomposition.
        if (!catalogueAllowed(activity)) {
            // Free: no catalogue detail; show the paywall once.
            LaunchedEffect(Unit) { showPremium(nav) }
            return
        }
        val id = entry.arguments?.getString("id")
        // Without an id argument the route composes nothing.
        if (id == null) {
            return
        }
        DetailScreen(
            rawId = id,
            premium = true,
            openPlayback = { openPlayback(nav, activity, it) },
            onBack = { nav.popBackStack() },
        )
    }
}

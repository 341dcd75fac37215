/*
 * Suspending entry point that shows the premium screen through qRootShowPremium.
 */
package tv.q.player.ui.nav

import androidx.navigation.NavHostController

suspend fun launchPremium(nav: NavHostController) {
    showPremium(nav)
}

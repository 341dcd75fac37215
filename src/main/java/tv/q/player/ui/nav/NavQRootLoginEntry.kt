/*
 * Shows the login screen opened at the Q account step. Linking goes home and clears login, while
 * dismissing the initial gate does nothing.
 */
package tv.q.player.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import tv.q.player.ui.login.LoginScreen

@Composable
internal fun QRootLoginEntry(nav: NavHostController) {
    // Remembered so recompositions reuse the same callbacks; a new controller yields a new one.
    val goHomeClearingLogin = remember(nav) { { qRootGoHomeClearingLogin(nav) } }
    // Keyed on nothing, so one no-op lambda lasts across recompositions.
    val dismissInitialQGate = remember { {} }
    LoginScreen(
        startAtQAccount = true,
        onQLinked = goHomeClearingLogin,
        onDismissV2 = dismissInitialQGate
    )
}

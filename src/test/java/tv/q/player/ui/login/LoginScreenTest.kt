/*
 * Drives the login screen on a TV-sized Robolectric screen from the Q-account step into adding an
 * Xtream playlist against the base's stub server. Connect is pressed three times: first with empty
 * fields, then with a wrong password, then with the right one. The first two must show their error
 * texts. The third must call onQLinked and leave exactly one playlist, named Q.
 */
package tv.q.player.ui.login

import QStubServer
import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.ui.settings.SettingsViewModel
import tv.q.player.ui.settings.StubScreen

/** The login route: from the Q account step to adding an Xtream source, with its errors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LoginScreenTest : StubScreen() {
    @Test
    fun addingAnXtreamSourceShowsTheErrorsThenConnects() {
        var linked = false
        // The onQLinked callback only sets linked, which the final waitUntil polls.
        activity.setContent { LoginScreen(startAtQAccount = true, onQLinked = { linked = true }, onDismissV2 = {}, vm = SettingsViewModel(repo, store)) }
        screen.idle(500)
        screen.click("Add a playlist")
        screen.click("Connect")
        screen.waitFor("Enter server, username and password")

        screen.type("Q", QStubServer.origin(server), "demo", "wrong")
        screen.click("Connect")
        screen.waitFor("Could not add playlist. Check the details and try again.")

        screen.type("Q", QStubServer.origin(server), "demo", "demo123")
        screen.click("Connect")
        screen.waitUntil("not linked") { linked }
        assertEquals("Q", runBlocking { repo.playlistList.first() }.single().name)
    }
}

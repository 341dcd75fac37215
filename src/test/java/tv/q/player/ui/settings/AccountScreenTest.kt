/*
 * Runs the sign-in screen and the premium screen against QStubServer, which is started from the
 * stub data directory and pointed at by the app before anything else is built. Each test instance
 * gets its own activity, ScreenDriver, in-memory database and SettingsViewModel. stop shuts the
 * server and closes the database afterwards.
 */
package tv.q.player.ui.settings

import QStubServer
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.account.PremiumAccess
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.account.PremiumScreen
import tv.q.player.ui.login.LoginScreen

/** Signing this box in to the (unpaid) account service, and the premium page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AccountScreenTest {
    /**
     * pointAppAt runs while this field is initialized, before the activity and view model below
     * exist.
     */
    private val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = ScreenDriver(activity)
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val vm = SettingsViewModel(QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store), store)

    @After
    fun stop() {
        server.stop(0)
        db.close()
    }

    @Test
    fun aRefusedSignInLeavesTheBoxUnlinkedAndNotPremium() {
        activity.setContent { LoginScreen(startAtQAccount = true, onQLinked = {}, onDismissV2 = {}, vm = vm) }
        screen.idle(500)
        // Fills the editable fields in screen order with the three values.
        screen.type("Office", "me@example.org", "secret")
        screen.click("Sign in")
        screen.waitFor("Could not sign in. Check your email and password")
        // A refused sign-in must save no link and must leave premium locked in the app's files
        // directory.
        assertFalse(vm.linkSaved.value)
        assertFalse(PremiumAccess.unlocked(activity.filesDir))
    }

    @Test
    fun thePremiumPageLeadsBackToTv() {
        var home = false
        // The trailing lambda is the back action, and all it does is set home.
        activity.setContent { PremiumScreen { home = true } }
        screen.idle(500)
        assertTrue(screen.texts().any { it.contains("Films, series and recordings need Premium") })
        screen.click("Back to TV")
        assertTrue(home)
    }
}

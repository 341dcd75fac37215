/*
 * Drives AddPlaylistScreen against QStubServer, with its SettingsViewModel supplied by a Koin
 * viewModel definition that the init block registers. show composes the screen for a new source
 * (null id) or for an existing one. Its done callback sets a flag that the tests wait on before
 * reading repo.playlistList. The M3U test goes from an empty URL, through a refused login, to a
 * good one; the edit test adds an Xtream source directly and renames it.
 */
package tv.q.player.ui.settings

import QStubServer
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** The addPlaylist route: an M3U source with its errors, and editing a source (addPlaylist?id=). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AddPlaylistScreenTest {
    /**
     * The app is pointed at the server during construction, before Koin and any screen exist.
     */
    private val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    private val origin = QStubServer.origin(server)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = ScreenDriver(activity)
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(activity)
    private val repo = QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store)
    private var done = false

    init {
        // Koin starts with each test instance and stops in stop, so each test's view model wraps
        // that instance's own repository.
        startKoin { modules(module { viewModel { SettingsViewModel(repo, store) } }) }
    }

    @After
    fun stop() {
        stopKoin()
        server.stop(0)
        db.close()
    }

    private fun show(id: String?) {
        // The second callback sets done; the third does nothing.
        activity.setContent { AddPlaylistScreen(id, { done = true }, {}) }
        screen.idle(500)
    }

    @Test
    fun anM3uSourceShowsTheErrorsThenIsAdded() {
        show(null)
        screen.click("M3U URL")
        screen.click("Save")
        screen.waitFor("Enter an M3U URL")

        // With the wrong password in the URL, the server refuses the request and the screen
        // reports the failure without adding a source.
        screen.type("TV", "$origin/get.php?username=demo&password=wrong&type=m3u_plus")
        screen.click("Save")
        screen.waitFor("Could not add playlist. Check the URL and try again.")

        // The second value goes into the next field, the matching xmltv address.
        screen.type("TV", "$origin/get.php?username=demo&password=demo123&type=m3u_plus", "$origin/xmltv.php?username=demo&password=demo123")
        screen.click("Save")
        screen.waitUntil("not added") { done }
        // single fails unless exactly one source was saved.
        val added = runBlocking { repo.playlistList.first() }.single()
        assertEquals("TV" to "M3U", added.name to added.type.name)
    }

    @Test
    fun editingASourceSavesItsNewName() {
        assertTrue(runBlocking { SettingsViewModel(repo, store).addXtream("Q", origin, "demo", "demo123", null) })
        val id = runBlocking { repo.playlistList.first() }.single().id
        show(id)
        // The form is filled in from the stored source: the username's hint gives way.
        screen.waitUntil("no prefill") { "Username" !in screen.texts() }
        screen.type("Lounge")
        screen.click("Save")
        screen.waitUntil("not saved") { done }
        assertEquals("Lounge", runBlocking { repo.playlistList.first() }.single().name)
    }
}

package tv.q.player.ui.player

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.TestServer
import tv.q.player.player.runUntil
import tv.q.player.player.standInVideoDecoder
import tv.q.player.ui.nav.PlayArgs

/** Draft, waiting for MainActivity in the build: the player screen plays its route's item. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clip = PlaybackSession::class.java.getResourceAsStream("clip.ts")!!.readBytes()
    private val server = TestServer { TestServer.reply(it, 200, clip) }
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
    private val session = PlaybackSession(app, OkHttpClient())

    @After
    fun tearDown() { session.stopAndRelease(); db.close(); server.close() }

    @Test
    fun theScreenPlaysAMovieFullScreen() {
        standInVideoDecoder()
        val settings = SettingsStore(app)
        val json = Json { ignoreUnknownKeys = true }
        val repo = QRepository(db, QRepository.okHttp(), json, settings)
        val recordings = RecordingManager(app, json, settings, repo, session)
        val vm = PlayerViewModel(app, repo, settings, OkHttpClient(), session, recordings, MultiViewMemory())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            PlayerScreen(PlayArgs("MOVIE", "m1", "${server.base}/movie/1.ts", "Film"), {}, {}, {}, {}, {},
                vm, session, recordings, settings)
        }
        runUntil { vm.player.isPlaying }
        assertEquals("Film", vm.ui.value.title)
    }
}

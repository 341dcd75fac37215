/*
 * Runs the player view model end to end under Robolectric: a local TestServer serves an M3U list
 * of three channels, and the same bundled clip for every other path. setUp wires a fresh in-memory
 * database, repository, playback session and recording manager into each new view model. Each test
 * drives the view model through its public calls, then waits with runUntil for the player or the
 * ui state to reach the expected point before asserting. The back-key test calls handleBack
 * directly with throwaway state holders, so only the side panel, the HUD and the leave callback
 * are checked.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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

/** The player's jobs through the view model Koin builds, on streams served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The clip is read from the classpath resource beside PlaybackSession; the !! fails
     * construction of every test if that resource is not packaged.
     */
    private val clip = PlaybackSession::class.java.getResourceAsStream("clip.ts")!!.readBytes()
    /**
     * Routes by path only: /list.m3u gets the playlist, so every channel URL and the movie URL
     * receive the same clip bytes with status 200.
     */
    private val server: TestServer = TestServer { ex ->
        if (ex.requestURI.path == "/list.m3u") TestServer.reply(ex, 200, m3u().toByteArray(), "audio/x-mpegurl")
        else TestServer.reply(ex, 200, clip)
    }
    private lateinit var db: QDatabase
    private lateinit var repo: QRepository
    private lateinit var session: PlaybackSession
    private lateinit var vm: PlayerViewModel

    /**
     * Built anew on each request from server.base, so the stream URLs point back at this same
     * server; for example, index 1 gives tvg-id ch1, title News 1 and path /live/1.ts.
     */
    private fun m3u(): String = "#EXTM3U\n" + (0..2).joinToString("") { i ->
        "#EXTINF:-1 tvg-id=\"ch$i\" group-title=\"News\",News $i\n${server.base}/live/$i.ts\n"
    }

    @Before
    fun setUp() {
        standInVideoDecoder()
        // Room rejects queries on the main thread unless allowed, and Robolectric runs the test on
        // that thread.
        db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()
        val settings = SettingsStore(app)
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        repo = QRepository(db, QRepository.okHttp(), json, settings)
        session = PlaybackSession(app, OkHttpClient())
        val recordings = RecordingManager(app, json, settings, repo, session)
        vm = PlayerViewModel(app, repo, settings, OkHttpClient(), session, recordings, MultiViewMemory())
    }

    @After
    fun tearDown() {
        // The player is released first, while the server and database are still open.
        session.stopAndRelease()
        db.close()
        server.close()
    }

    @Test
    fun watchAChannel() {
        // Imports the playlist synchronously, so the channel query below already sees its three
        // rows.
        runBlocking { repo.addM3u("Home", "${server.base}/list.m3u", null, null, true) }
        val channels = runBlocking { repo.observeLiveChannels("ALL").first() }
        val first = channels.first()
        vm.play(PlayArgs("LIVE", first.id, first.streamUrl, first.name, live = true, channelId = first.id))
        // Both the ui state naming the channel and actual playback must hold before the title is
        // checked.
        runUntil { vm.ui.value.channel?.id == first.id && vm.player.isPlaying }
        assertEquals(first.name, vm.ui.value.title)
    }

    @Test
    fun pauseSeekAndResumeAMovie() {
        vm.play(PlayArgs("MOVIE", "m1", "${server.base}/movie/1.ts", "Film", live = false))
        // Waits for a known duration as well as playback before pausing.
        runUntil { vm.player.isPlaying && vm.ui.value.duration > 0 }
        assertEquals("Film", vm.ui.value.title)

        vm.togglePlay()
        runUntil { vm.ui.value.paused }
        // Seeks while paused; the wait needs READY at or past 2 000 ms, and the assert then checks
        // that the seek did not resume playback.
        vm.seekToPosition(2_000)
        runUntil { vm.player.playbackState == Player.STATE_READY && vm.player.currentPosition >= 2_000 }
        assertTrue(vm.ui.value.paused)

        // Resumes by stating the wanted state rather than toggling again.
        vm.setPlaying(true)
        runUntil { vm.player.isPlaying }
    }

    @Test
    fun backClosesTheInnermostLayerFirstThenLeaves() {
        // Wraps each argument in a fresh Compose MutableState that handleBack can read and write.
        fun <T> s(v: T) = mutableStateOf(v)
        val side = s(true); val hud = s(PlayerHudStage.Transport); val overlay = s(true)
        var left = 0
        // Apart from side, hud, overlay and session, every argument is a throwaway holder at a
        // neutral value; the trailing lambda counts the calls that leave.
        fun back() = handleBack(false, mutableSetOf(), "", vm, s(null), s(null), s(null), s(0L), s(null), s(null),
            s(false), s(false), overlay, s(PlayerUi()), s(false), s(false), s(false), s(false), s(false), s(false), hud,
            mutableIntStateOf(0), mutableIntStateOf(0), side, s(false), s(false), mutableIntStateOf(1), session) { left++ }
        // First press: only the side panel closes, and the HUD stays at Transport.
        back()
        assertEquals(false, side.value)
        assertEquals(PlayerHudStage.Transport, hud.value)
        // Second press hides the HUD, still without leaving.
        back()
        assertEquals(PlayerHudStage.Hidden, hud.value)
        assertEquals(0, left)
        // Third press, with the side panel closed and the HUD hidden, calls the leave callback
        // exactly once.
        back()
        assertEquals(1, left)
    }
}

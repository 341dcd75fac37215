/*
 * Drives the home screen with D-pad key events in a Robolectric activity at TV size and records
 * what its callbacks hand out: hubs, plays, opened films, shows and guide entries tagged by
 * prefix, and add-playlist presses. show() optionally seeds the demo catalogue and one zap, builds
 * a HomeViewModel, sets the content and waits until the rails a test needs are filled. press()
 * sends a down and an up event for each key and idles after the pair. Idling alternates short
 * sleeps with advances of the main looper, giving background loads and recomposition time to
 * settle between presses.
 */
package tv.q.player.ui.home

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.runUntil
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs

/** Home driven by the D-pad over the demo catalogue with one watched channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val db = Room.inMemoryDatabaseBuilder(activity, QDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsStore(activity)
    private val repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true }, settings)
    private val plays = mutableListOf<PlayArgs>()
    private val opened = mutableListOf<String>()
    private val hubs = mutableListOf<Hub>()
    private var addPlaylist = 0
    private lateinit var vm: HomeViewModel

    /**
     * Each test instance opens its own in-memory database, closed here after the test.
     */
    @After
    fun close() = db.close()

    private fun show(seed: Boolean = true) {
        if (seed) runBlocking {
            repo.seedDemo()
            // One zap of the first channel under "ALL" gives the Live now rail an entry.
            repo.recordZap(repo.observeLiveChannels("ALL").first().first())
        }
        vm = HomeViewModel(repo, settings, PlaybackSession(activity.application, OkHttpClient()))
        activity.setContent {
            // The film, show and guide lambdas tag each id with its kind, so one list keeps both
            // kind and order.
            HomeScreen({ hubs += it }, { plays += it }, { opened += "film:$it" }, { opened += "show:$it" }, { addPlaylist++ }, { opened += "guide:$it" }, vm, settings)
        }
        // Without seeding only ready is waited on, since the rails stay empty.
        runUntil { vm.ui.value.ready && (!seed || vm.ui.value.liveNow.isNotEmpty() && vm.ui.value.movies.isNotEmpty()) }
        idle()
    }

    /**
     * Eight rounds of a 25 ms sleep followed by 50 ms of main-looper time.
     */
    private fun idle() = repeat(8) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun press(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idle()
    }

    @Test
    fun okPlaysTheChannelAndResumesOrOpensWhatTheRailsHold() {
        show()
        // liveNow holds pairs whose first element is the channel.
        val channel = vm.ui.value.liveNow.first().first
        val resume = vm.ui.value.continueWatching.first()
        val movie = vm.ui.value.movies.first()
        // Rails: Live now, Continue watching, Movies, Series.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(channel.id, resume.itemId), plays.map { it.id })
        assertTrue(plays[0].live)
        assertEquals(listOf("film:${movie.id}"), opened)
        // The movie rail ends in "see more", which opens the Movies hub.
        repeat(vm.ui.value.movies.size) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(Hub.Movies), hubs)
    }

    @Test
    fun theClearTileEmptiesTheLiveHistoryOnceConfirmed() {
        show()
        // The clear tile follows the channels; OK on it asks, OK again confirms.
        repeat(vm.ui.value.liveNow.size) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        // The first OK opens the confirmation and the second confirms it.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        runUntil { vm.ui.value.liveNow.isEmpty() }
        // The clear tile must not start any play.
        assertTrue(plays.isEmpty())
    }

    @Test
    fun theMovieMenuAddsItToMylistAndRemovesIt() {
        show()
        val movie = vm.ui.value.movies.first()
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU)
        // Extra idle rounds let the menu appear before Down is pressed.
        repeat(4) { idle() }
        // Open, Add to Mylist, Cancel.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        runUntil { runBlocking { repo.isVodFavourite(movie.id) } }
        // Open, Remove from Mylist, Cancel.
        repeat(4) { idle() }
        press(KeyEvent.KEYCODE_MENU)
        repeat(4) { idle() }
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        runUntil { runBlocking { !repo.isVodFavourite(movie.id) } }
    }

    @Test
    fun menuOnTheHubBarSwitchesTheWatchProfile() {
        // Two profiles stored in raw form; the second has id "2".
        runBlocking { settings.setProfilesRaw("1|Home;2|Kids") }
        show()
        // Back leaves the rails for the hub bar, where the plaque shows the hero.
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU)
        repeat(4) { idle() }
        // Down to the second profile and OK selects it.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        runUntil { runBlocking { settings.activeProfileId.first() } == "2" }
        // Switching profile must not open any hub.
        assertTrue(hubs.isEmpty())
    }

    @Test
    fun backGoesToTheHubBarThenAsksBeforeLeaving() {
        show()
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
        // Two Backs leave the rails and raise the leave prompt without entering any hub.
        assertTrue(hubs.isEmpty())
        // OK confirms the prompt, which hands Hub.ExitApp to the hub callback.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(Hub.ExitApp), hubs)
    }

    @Test
    fun withoutAPlaylistOkAddsOne() {
        show(seed = false)
        // With no playlist the home offers to add one, and OK goes through the add-playlist
        // callback.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, addPlaylist)
    }
}
